/*
 * One locale's text for a message, formatted with java.text.MessageFormat only when it contains
 * '{'. Otherwise getMessage returns the text unchanged and ignores the arguments.
 */
package com.solrifen.emap.biz.i18n;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;

import self.micromagic.util.FormatTool;

/**
 * 系统i18n内容信息
 * 
 */
public class EmapResource
{

    private final String message;
    private final MessageFormat format;
    private final Locale locale;

    public EmapResource(String message, Locale locale)
    {
        this.message = message;
        this.locale = locale;
        if (message.indexOf('{') == -1)
        {
            this.format = null;
        }
        else
        {
            this.format = new MessageFormat(message, locale);
        }
    }

    public Locale getLocale()
    {
        return this.locale;
    }

    public String getOriginalMessage()
    {
        return this.message;
    }

    public String getMessage(Object[] args)
    {
        if (this.format == null)
        {
            return this.message;
        }
        // MessageFormat is not synchronized, so the shared instance goes through
        // FormatTool.getThreadFormat rather than being used directly.
        Format f = FormatTool.getThreadFormat(this.format);
        return f.format(args);
    }

}
