package com.adventnet.appmanager.util;

import java.io.FileWriter;
import java.io.IOException;

public class EnterpriseUtil {

    /** File in the working directory that collects the update queries to replay on another server. */
    private static final String UPDATE_QUERY_FILE = "update_queries.txt";

    /**
     * Appends the query as one line, followed by each value with its type marker, "\ttype=value".
     */
    public static void addUpdateQueryToFile(String query, String[] values, String[] types) throws IOException
    {
        StringBuilder entry = new StringBuilder(query);
        // types needs at least as many entries as values, or indexing throws; a null value is
        // written as "null".
        for (int i = 0; i < values.length; i++) {
            entry.append('\t').append(types[i]).append('=').append(values[i]);
        }
        // Opened in append mode, so each call adds one line and earlier entries stay.
        try (FileWriter writer = new FileWriter(UPDATE_QUERY_FILE, true)) {
            writer.write(entry.append(System.lineSeparator()).toString());
        }
    }
}
