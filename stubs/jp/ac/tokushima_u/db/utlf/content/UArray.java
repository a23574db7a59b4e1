package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the UTLF library: objects in order.
 */
public class UArray extends UObject {
	private final List<UObject> list = new ArrayList<>();

	public void add(UObject o){ list.add(o); }

	public int size(){ return list.size(); }

	public UObject get(int i){ return list.get(i); }

	/** @return the texts of the elements */
	public List<String> getTexts(){
		List<String> texts = new ArrayList<>();
		for(UObject o : list) texts.add(o.toString());
		return texts;
	}

	@Override
	public Element toElement(Document doc){
		Element e = doc.createElement("array");
		for(UObject o : list) e.appendChild(o.toElement(doc));
		return e;
	}
}
