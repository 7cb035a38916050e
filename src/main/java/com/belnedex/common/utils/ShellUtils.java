/*
 * Runs one script in a fresh sh or su process by writing it to the shell's standard input. It then
 * drains standard output until the shell exits and returns the exit code, with the collected text
 * when asked. The caller's thread blocks until the process ends.
 */
package com.belnedex.common.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs a command in sh, or su when isRoot is set.
 */
public class ShellUtils {

    public static class CommandResult {
        /** The shell's exit code, -1 when it could not run. */
        public int result;
        /** Standard output, its lines joined without separators. */
        public String successMsg;

        public CommandResult(int result, String successMsg) {
            this.result = result;
            this.successMsg = successMsg;
        }
    }

    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        int result = -1;
        StringBuilder output = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            OutputStream os = process.getOutputStream();
            // Appending exit makes the shell end after the script, so readLine below reaches end
            // of stream; closing the stream ends the shell's input.
            os.write((command + "\nexit\n").getBytes());
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Output is read to the end even when it is not wanted, so the child cannot stall on a
            // full pipe before waitFor.
            while ((line = reader.readLine()) != null) {
                if (isNeedResultMsg) {
                    output.append(line);
                }
            }
            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CommandResult(result, isNeedResultMsg ? output.toString() : null);
    }
}
