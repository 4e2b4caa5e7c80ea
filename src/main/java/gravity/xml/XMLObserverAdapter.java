package gravity.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Observer of an XML parse whose callbacks all do nothing; subclasses override the ones they need.
 * The parsing is handed on to the JDK's SAX parser.
 */
public class XMLObserverAdapter extends DefaultHandler{

    /**
     * Parses the stream with this object as the observer of its elements and text.
     */
    public void parse(InputStream input) throws Exception{
        SAXParserFactory.newInstance().newSAXParser().parse(input, this);
    }
}
