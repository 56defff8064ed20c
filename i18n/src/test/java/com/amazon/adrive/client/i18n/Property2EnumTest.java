/*
 * Runs the generator on a two-key links file in a temporary folder, checks the Links.java it
 * writes beside that file by its text, then compiles it against the test class path.
 */
package com.amazon.adrive.client.i18n;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The enum generator: a properties file in, a compilable enum of its keys beside it.
 */
public class Property2EnumTest {

    @Test
    public void writesTheEnumBesideThePropertiesFile() throws Exception {
        File dir = Files.createTempDirectory("p2e").toFile();
        File properties = new File(dir, "links.properties");
        // ISO-8859-1 is the encoding java.util.Properties reads from a byte stream.
        Files.write(properties.toPath(), Arrays.asList("adrive_copeland_awing_help=http://www.amazon.com/help",
                "adrive_copeland_awing_feedback=http://www.amazon.com/feedback"), StandardCharsets.ISO_8859_1);

        // The second argument is the prefix cut from each key to name its constant:
        // adrive_copeland_awing_help becomes AWING_HELP, and the full key stays as the constant's
        // argument.
        Property2Enum.main(new String[] { properties.getPath(), "adrive_copeland_" });

        File source = new File(dir, "Links.java");
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("public enum Links implements Property"));
        assertTrue(text, text.contains("AWING_HELP(\"adrive_copeland_awing_help\")"));
        assertTrue(text, text.contains("AWING_FEEDBACK(\"adrive_copeland_awing_feedback\")"));
        File classes = new File(dir, "classes");
        classes.mkdirs();
        // The test class path lets javac find Property, and 0 means the file compiled. On a
        // runtime without javac, getSystemJavaCompiler gives null.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
                System.getProperty("java.class.path"), source.getPath()));
    }
}
