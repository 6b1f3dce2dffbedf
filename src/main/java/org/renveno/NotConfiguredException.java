/*
 * Exception for an unconfigured item. Its message is the localized not-configured text, optionally
 * followed by ": " and the item, which is also kept in object; passing null gives ": null".
 */
package org.renveno;

public class NotConfiguredException extends BaseException {
    public final Object object;

    public NotConfiguredException() {
        super(MessageManager.getNotConfiguredExceptionMsg());
        this.object = null;
    }

    public NotConfiguredException(Object notConfigured) {
        super(MessageManager.getNotConfiguredExceptionMsg()+": "+notConfigured);
        this.object = notConfigured;
    }
}
