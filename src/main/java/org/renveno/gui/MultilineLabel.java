/*
 * Label that shows several lines by storing them as HTML rows joined with <br> inside <html> tags,
 * and reads them back by undoing that wrapping.
 */
package org.renveno.gui;

import org.renveno.data.DataTools;

public class MultilineLabel extends javax.swing.JLabel
{   
    @Override
    public void setText(String text)
    {
        // Null becomes empty text before DataTools.convertStringToRows turns it into rows.
        if (text == null)
            text = "";
        
        setRows(DataTools.convertStringToRows(text));
    }

    public String getMultilineText()
    {
        String[] rows = getRows();
        String text = "";
        for (String row : rows)
        {
            // Newlines go in only once text is non-empty, so leading empty rows vanish: {"", "b"}
            // gives "b".
            if (text.length() > 0)
                text += "\n";
            text += row;
        }
        return text;
    }

    public void setRows(String[] rows)
    {
        if (rows == null)
            super.setText(null);
        else
        {
            String text = "";
            for (int i = 0; i < rows.length; i++)
            {
                if (i > 0)
                    text += "<br>";
                text += rows[i];
            }

            // Rows {"a", "b"} become <html>a<br>b</html>; row text is not escaped, so HTML inside
            // a row is rendered.
            text = "<html>" + text;
            text += "</html>";

            super.setText(text);
        }
    }

    public String[] getRows()
    {
        String text = super.getText();
        String[] ret = new String[0];
        if (text != null  &&  text.length() > 0)
        {
            try
            {
                // Strip the surrounding html tags before splitting into rows
                text = text.substring("<html>".length(), text.length() - "</html>".length());
                // Text shorter than the tags throws and leaves the empty array; split drops
                // trailing empty rows, so a<br> reads back as {"a"}.
                ret = text.split("<br>");
            }
            catch (Exception ex)
            {
            }
        }
        return ret;
    }

}
