/*
 * An immutable value handed to a CompletionProvider, carrying the document, the token text, an
 * offset and a limit hint. DefaultCompletionProvider reads only the token and the hint, treating
 * the hint as the most items to return.
 */
package jaco.swing.autocomplete;

import javax.swing.text.Document;

public class TokenChangedEvent
{
    private final Document document;

    private final int offset;

    private final String token;

    private final int limitHint;

    /**
     * Token comes before offset in the arguments, the reverse of the field order.
     */
    public TokenChangedEvent(Document document, String token, int offset, int limitHint)
    {
        this.document = document;
        this.offset = offset;
        this.token = token;
        this.limitHint = limitHint;
    }

    public Document getDocument()
    {
        return document;
    }

    public int getOffset()
    {
        return offset;
    }

    public String getToken()
    {
        return token;
    }

    public int getLimitHint()
    {
        return limitHint;
    }
}
