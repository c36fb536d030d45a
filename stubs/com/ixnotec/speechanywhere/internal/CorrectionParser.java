// Stand-in for the speech SDK's correction parser (com.ixnotec.speechanywhere.internal.CorrectionParser, part of
// the vendor SDK that is not bundled; its XML format is not known). It really parses the plain format below.
package com.ixnotec.speechanywhere.internal;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the correction XML that the correction popup shows, in this format:
 * <pre>
 * &lt;correction&gt;
 *   &lt;item type="alternative" id="alt-1" enabled="true"&gt;&lt;text&gt;hello world&lt;/text&gt;&lt;/item&gt;
 *   &lt;item type="command" id="cmd-1"&gt;&lt;label&gt;Delete&lt;/label&gt;&lt;label&gt;Remove&lt;/label&gt;&lt;/item&gt;
 * &lt;/correction&gt;
 * </pre>
 * Each {@code item} gives one CorrectionItem in document order: {@code type} is "alternative" or "command",
 * {@code id} is what the popup hands to the controller when the item is tapped, {@code enabled} is true unless
 * the attribute says "false". An alternative shows its {@code text}; a command shows its first {@code label}.
 * XML that cannot be parsed gives the items read up to the error.
 */
public class CorrectionParser {
    private static final String TAG = CorrectionParser.class.getSimpleName();

    /** One alternative or command of the correction popup. */
    public static class CorrectionItem {
        public String type;
        public boolean enabled = true;
        public String id;
        public String text = "";
        public List<String> labels = new ArrayList<String>();
    }

    public List<CorrectionItem> parse(String xml) {
        List<CorrectionItem> items = new ArrayList<CorrectionItem>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            CorrectionItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("item")) {
                        item = new CorrectionItem();
                        item.type = parser.getAttributeValue(null, "type");
                        item.id = parser.getAttributeValue(null, "id");
                        item.enabled = !"false".equalsIgnoreCase(parser.getAttributeValue(null, "enabled"));
                    } else if (name.equals("text") && item != null) {
                        item.text = parser.nextText();
                    } else if (name.equals("label") && item != null) {
                        item.labels.add(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                    items.add(item);
                    item = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Logger2.error(TAG, "cannot parse correction xml: " + e);
        }
        return items;
    }
}
