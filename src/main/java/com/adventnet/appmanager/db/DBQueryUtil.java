package com.adventnet.appmanager.db;

public class DBQueryUtil {

    /**
     * Gives the IN clause with n placeholders, for example "IN (?,?,?)" for 3.
     */
    public static String getInPreparedStmt(int n)
    {
        StringBuilder clause = new StringBuilder("IN (");
        // For n of zero or less the loop adds nothing, giving "IN ()".
        for (int i = 0; i < n; i++) {
            clause.append(i == 0 ? "?" : ",?");
        }
        return clause.append(")").toString();
    }
}
