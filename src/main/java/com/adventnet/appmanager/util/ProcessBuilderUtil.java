package com.adventnet.appmanager.util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProcessBuilderUtil {

    private List<String> command = new ArrayList<String>();
    private File directory;
    private int timeoutSeconds;
    private boolean addWindowsPath = false;
    private StringBuffer outputBuff = null;

    /**
     * Runs command with args in directory (null: the current one), for at most timeoutSeconds.
     */
    public ProcessBuilderUtil(String command, List<String> args, File directory, int timeoutSeconds)
    {
        // The command and each arg become separate argv entries, so no shell splits or expands
        // them.
        this.command.add(command);
        this.command.addAll(args);
        this.directory = directory;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * When true, the Windows system directory is put in front of the process's Path.
     */
    public void setAddWindowsPath(boolean addWindowsPath)
    {
        this.addWindowsPath = addWindowsPath;
    }

    /**
     * Runs the process, gathering what it prints; ends it past the timeout.
     * Returns true when it ran to its end.
     */
    public boolean runProcess() throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
        if (addWindowsPath) {
            Map<String, String> env = pb.environment();
            // An unset SystemRoot or Path puts the text "null" into the new value.
            env.put("Path", System.getenv("SystemRoot") + "\\system32;" + env.get("Path"));
        }
        // The output goes to a file, so that a child the process leaves running can't hold us.
        File out = File.createTempFile("process", ".out");
        try {
            Process process = pb.redirectOutput(out).start();
            // A timeout of zero or less returns at once, so the process is killed unless it has
            // already ended.
            boolean ended = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!ended) {
                // destroyForcibly does not wait, so the read below gets only what was written so
                // far.
                process.destroyForcibly();
            }
            // Decoded with the platform's default charset.
            outputBuff = new StringBuffer(new String(Files.readAllBytes(out.toPath())));
            return ended;
        } finally {
            // If start throws, outputBuff keeps its earlier value, null before any run.
            out.delete();
        }
    }

    public StringBuffer getOutputBuff()
    {
        return outputBuff;
    }
}
