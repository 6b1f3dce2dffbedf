package org.renveno.data;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/** 
 * Utility class for parsing raw text and other data formats
 */
public class Parser {
    
    /**
     * Parses the lines of a text file into rows of num_columns values split by separator; lines with a different number of values are skipped.
     * If separator is null, each line is stored as the first value of its row. <br><br>
     * Returns a String[][] array containing the rows, throws a DataException if the file cannot be read or parsed.
     */
    public static String[][] parseTextFile (String filename, int num_columns, String separator) throws DataException {
        try {
            int buffer_size = 2;
            String[][] aux = new String [buffer_size][num_columns];
            FileInputStream fis = new FileInputStream (filename);
            BufferedReader br = new BufferedReader (new InputStreamReader (new BufferedInputStream (fis)));
            String line;     
            int index = 0;
            try {
            while ((line = br.readLine()) != null) {
                if (index >= buffer_size) {
                    buffer_size *= 2;
                    String ext[][] = new String [buffer_size][num_columns];
                    System.arraycopy (aux, 0, ext, 0, index);
                    aux = ext;
                }
                if (separator != null) {
                    String tokens[] = line.split (separator);
                    if (tokens.length == num_columns)
                        aux[index++] = tokens;
                } else
                    aux[index++][0] = line;
            }
            } finally {
                br.close();
                fis.close();
            }
            String[][] ret = new String [index][num_columns];
            System.arraycopy (aux, 0, ret, 0, index);
            return ret;
            
        } catch (FileNotFoundException ex) {
            throw new DataException.DataFileException (ex);
        } catch (IOException ex) {
            throw new DataException.DataOutputException (ex);
        } catch (Exception ex) {
            throw new DataException.DataParsingException (ex);
        }
    }
    
    /**
     * Reads the lines of a text file into one String[] array, one value per line <br> <br>
     * See parseTextFile (String filename, int num_columns, String separator)
     */
    public static String[] parseTextFile (String filename) throws DataException {
        String[][] data = parseTextFile (filename, 1, null);
        String[] ret = new String [data.length];
        for (int i = 0; i < data.length; i++)
            ret[i] = data[i][0];
        return ret;
    }
}
