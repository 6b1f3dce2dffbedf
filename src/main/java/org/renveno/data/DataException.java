/*
 * Defines a tree of checked exceptions for data and file work, rooted in BaseException. Most
 * subclasses take their fixed message text from MessageManager. The path, file, directory and
 * format variants append the offending value to that message and keep it in a public final field.
 * Several types nest under DataInputException or DataOutputException, so one catch of either also
 * covers their more specific failures. IOTools wraps FileNotFoundException as DataFileException
 * and other I/O errors as one of these two.
 */
package org.renveno.data;

import java.io.FileNotFoundException;

public class DataException extends org.renveno.BaseException {

    public DataException(String desc) {
        super(desc);
    }

    public DataException(String desc, Throwable cause) {
        super(desc, cause);
    }

    /**
     * Raised when a file cannot be opened. Its cause constructors accept only
     * FileNotFoundException.
     */
    public static class DataFileException extends DataException {
        public DataFileException() {
            super(org.renveno.MessageManager.getFileNotFoundExceptionMsg());
        }

        public DataFileException(FileNotFoundException cause) {
            super(org.renveno.MessageManager.getFileNotFoundExceptionMsg(), cause);
        }
        
        public DataFileException(String desc, FileNotFoundException cause) {
            super(desc, cause);
        }
     
    }

    /**
     * IOTools uses this to wrap IOExceptions raised while writing, copying or reading stdin.
     */
    public static class DataOutputException extends DataException {
        public DataOutputException(Throwable cause) {
            super(org.renveno.MessageManager.getDataWriteExceptionMsg(), cause);
        }

        public DataOutputException(String desc, Throwable cause) {
            super(desc, cause);
        }
    }
    
    /**
     * Parent of DeserializationException and ResourceFileExctractionException, so catching it
     * covers both.
     */
    public static class DataInputException extends DataException {
        public DataInputException(Throwable cause) {
            super(org.renveno.MessageManager.getDataReadExceptionMsg(), cause);
        }

        public DataInputException(String desc, Throwable cause) {
            super(desc, cause);
        }
    }    

    /**
     * Being a DataOutputException, it is also caught by handlers written for general write
     * failures.
     */
    public static class SerializationException extends DataOutputException {
        public SerializationException(Throwable cause) {
            super(org.renveno.MessageManager.getSerializationExceptionMsg(), cause);
        }
    }   
    
    public static class DeserializationException extends DataInputException {
        public DeserializationException(Throwable cause) {
            super(org.renveno.MessageManager.getDeserializationExceptionMsg(), cause);
        }
    }    
    
    public static class UnsupportedClassConversionException extends DataException {
        public UnsupportedClassConversionException() {
            super(org.renveno.MessageManager.getUnsupportedClassConversionExceptionMsg());
        }
    }    
    
    public static class UndefinedDataException extends DataException {
        public UndefinedDataException() {
            super(org.renveno.MessageManager.getUndefinedDataExceptionMsg());
        }
    }       

    /**
     * Thrown by assertExistPath and assertValidPathName. A null name yields a message ending in ":
     * null" and a null path_name.
     */
    public static class InvalidPathException extends DataException {
        public final String path_name;

        public InvalidPathException(String name) {
            super(org.renveno.MessageManager.getInvalidPathExceptionMsg() + ": " + name);
            path_name = name;
        }
    }       

    /**
     * Thrown by assertExistFile when the path is missing or is not a plain file; file_name keeps
     * the argument exactly as given.
     */
    public static class InvalidFileException extends DataException {
        public final String file_name;

        public InvalidFileException(String name) {            
            super(org.renveno.MessageManager.getInvalidFileExceptionMsg() + ": " + name);
            file_name = name;
        }
    }      
    
    /**
     * Thrown by assertExistDirectory, which Backup relies on to reject a source that is not a
     * folder.
     */
    public static class InvalidDirectoryException extends DataException {
        public final String directory_name;

        public InvalidDirectoryException(String name) {            
            super(org.renveno.MessageManager.getInvalidDirectoryExceptionMsg() + ": " + name);
            directory_name = name;
        }
    } 
    
    public static class ResourceFileExctractionException extends DataInputException {
        public ResourceFileExctractionException(Throwable cause) {
            super(org.renveno.MessageManager.getResourceFileExtractionExceptionMsg(), cause);
        }
    }    
    
    public static class DataParsingException extends DataException {
        public DataParsingException(Throwable cause) {
            super(org.renveno.MessageManager.getDataParsingExceptionMsg(), cause);
        }
    }

    /**
     * The format string is stored and also appended to the message, for example ": png".
     */
    public static class FileFormatException extends DataException {
        public final String format;
        public FileFormatException(String format) {            
            super(org.renveno.MessageManager.getFileFormatExceptionMsg() + ": " + format);
            this.format=format;
        }
        
        public FileFormatException(String format, Throwable cause) {            
            super(org.renveno.MessageManager.getFileFormatExceptionMsg() + ": " + format, cause);
            this.format=format;
        }
    }     
    
    /**
     * Sits directly under DataException rather than DataOutputException, so a catch of
     * DataOutputException does not see it.
     */
    public static class StreamWriteException extends DataException {
        public StreamWriteException(Throwable cause) {
            super(org.renveno.MessageManager.getStreamWriteExceptionMsg(), cause);
        }
    }    
    
    /**
     * Likewise sits outside the DataInputException subtree, so a catch of that type misses it.
     */
    public static class StreamReadException extends DataException {
        public StreamReadException(Throwable cause) {
            super(org.renveno.MessageManager.getStreamReadExceptionMsg(), cause);
        }
    }    
    
}
