package jp.ac.tokushima_u.db.utlf.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the UTLF library: a text; toString() gives it.
 */
public class UText extends UObject {
	private final String text;

	public UText(String text){ this.text = text; }

	@Override
	public Element toElement(Document doc){
		Element e = doc.createElement("text");
		e.setTextContent(text);
		return e;
	}

	@Override
	public String toString(){ return text; }
}
