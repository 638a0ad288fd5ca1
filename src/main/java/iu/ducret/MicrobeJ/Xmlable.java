package iu.ducret.MicrobeJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that XmlParser can write as an element and read back. getObject is called on a fresh
 * instance (made with the no-argument constructor) and returns the object the element describes.
 */
public interface Xmlable {

    public Element getElement(Document document);

    /**
     * The result may be a different object than this one; use the return value.
     */
    public Object getObject(Element element);
}
