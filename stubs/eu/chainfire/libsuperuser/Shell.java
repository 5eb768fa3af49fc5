/*
 * Stand-in for the libsuperuser library (eu.chainfire:libsuperuser), which no reachable registry
 * serves: only the two calls that RootTask makes, written from that caller. Commands really run
 * through a root shell: the program named by the system property "libsuperuser.su", else "su".
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {
    public static class SU {
        /**
         * @return true when a shell opened through su runs as uid 0
         */
        public static boolean available() {
            List<String> out = run("id");
            return out != null && !out.isEmpty() && out.get(0).contains("uid=0");
        }

        /**
         * Runs the command in a su shell.
         * @return the lines the command wrote to standard output, or null when no shell could run
         */
        public static List<String> run(String command) {
            try {
                // The program comes from the property libsuperuser.su here, while the library
                // always runs su.
                Process process = new ProcessBuilder(System.getProperty("libsuperuser.su", "su"))
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                try (OutputStream in = process.getOutputStream()) {
                    in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) lines.add(line);
                }
                process.waitFor();
                return lines;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
