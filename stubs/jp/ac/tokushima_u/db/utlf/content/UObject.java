package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the UTLF library: the content of a document, a dict, an array or a text.
 */
public abstract class UObject {
	/** @return this as an array, or null if it is not one */
	public UArray asArray(){
		return (this instanceof UArray) ? (UArray)this : null;
	}

	/** @return the XML element of this object */
	public abstract Element toElement(Document doc);

	/** @return the object that the element dict, array or text holds */
	public static UObject fromElement(Element e){
		switch(e.getTagName()){
		case "dict":
			UDict dict = new UDict();
			for(Element c : children(e)) dict.put(c.getAttribute("key"), fromElement(c));
			return dict;
		case "array":
			UArray array = new UArray();
			for(Element c : children(e)) array.add(fromElement(c));
			return array;
		default:
			return new UText(e.getTextContent());
		}
	}

	private static List<Element> children(Element e){
		List<Element> list = new ArrayList<>();
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n instanceof Element) list.add((Element)n);
		}
		return list;
	}
}
