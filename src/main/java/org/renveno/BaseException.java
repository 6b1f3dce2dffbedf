/*
 * Checked exception that can carry a source description beside its message, and lets subclasses
 * replace the reported cause after construction.
 */
package org.renveno;

public class BaseException extends Exception {

    public BaseException( String msg ) {
        super( msg );
    }

    public BaseException( String msg, Throwable cause ) {
        super( msg, cause );
    }

    /**
     * The first argument only fills the source; the message alone goes to the superclass.
     */
    public BaseException( String desc, String msg ) {
        super( msg );
        mSource = desc;
    }

    public BaseException( String desc, String msg, Throwable cause ) {
        super( msg, cause );
        mSource = desc;
    }

    private String mSource = null;

    public String getSource() {
        return mSource;
    }

    protected void setSource( String source ) {
        mSource = source;
    }

    private Throwable mCause = null;

    @Override
    public Throwable getCause() {
        // A cause given through setCause wins over the one passed to a constructor.
        return mCause != null ? mCause : super.getCause();
    }

    protected void setCause( Throwable cause ) {
        mCause = cause;
    }

}
