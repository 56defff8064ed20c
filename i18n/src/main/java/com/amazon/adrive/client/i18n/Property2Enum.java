/*
 * Builds a Java enum source file from a properties file. main loads the file at args[0] and turns
 * each key into a constant. The constant's name is the key, minus as many leading characters as
 * args[1] has, in upper case, and its argument is the full key. It then fills the template and
 * writes the result next to the input file. A load failure returns before anything is written.
 */
package com.amazon.adrive.client.i18n;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Property2Enum {

	private static final Logger logger = LoggerFactory.getLogger(Property2Enum.class);

    /**
     * Placeholders are replaced as plain text, not by String.format; %1$s appears twice, so the
     * enum name and the constructor name always match.
     */
    private static final String enumFormat = "package com.amazon.adrive.client.i18n;"
            + "\n\n" + "public enum %1$s implements Property{ %2$s "
            + "private final String key;" + "private %1$s(String key){"
            + "  this.key = key; }" + "public String getKey() {"
            + "  return this.key;" + "}}";

    private static final String keyFormatter = "%1$s(\"%2$s\")";

    public static void main(String[] args) {

        Properties prop = new Properties();
        File pFile = new File(args[0]);
        StringBuilder sb = new StringBuilder();

        sb.append("\n//@formatter:off\n");

        try {

            try (FileReader reader = new FileReader(pFile)) {
                prop.load(reader);
            }
            Set<Object> keys = prop.keySet();

            if (keys.size() > 0)
            {
                // Keys follow the key set's iteration order, not the order of lines in the file.
                for(Object key : keys) {
                	
                	String enumName = key.toString().substring(args[1].length());
                    // With prefix "adrive_copeland_" the key "adrive_copeland_awing_title" yields
                    // AWING_TITLE("adrive_copeland_awing_title"). The key is kept as the bundle has it.
                    sb.append(keyFormatter.replace("%1$s", enumName.toUpperCase()).replace("%2$s", key.toString()));
                    sb.append(",\n");
                }

                // Replaces the comma and newline after the last constant with a semicolon and
                // newline to end the constant list; this step is skipped when there are no keys.
                sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 2, ";\n");
            }
            sb.append( "//@formatter:on\n\n" );
            
        } catch (FileNotFoundException e) {
            // The enum file is left as it is
            logger.error("Can't find the file.", e);
            return;
        } catch (IOException e) {
        	logger.error("Can't read the file", e);
        	return;
        }
        
        // For "strings.properties" this gives "Strings", used as both the enum name and the file
        // name.
        String pName = Character.toUpperCase(pFile.getName().charAt(0)) + pFile.getName().substring(1, pFile.getName().indexOf('.'));

        File enumFile = new File( pFile.getAbsolutePath().replace( pFile.getName(), pName + ".java" ) );
        try {
        	
        	
			// Does nothing if the file already exists; the FileWriter below then overwrites its
			// contents.
			enumFile.createNewFile();
			try (FileWriter fw = new FileWriter(enumFile)) {
				fw.write( enumFormat.replace( "%1$s", pName ).replace("%2$s", sb.toString() ) );
			}
			
		} catch (IOException e) {
			
			logger.error("Can't write to the enum file", e);
		}

    }
    
    

}
