package jp.ac.tokushima_u.db.utlf.content;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the UTLF library: objects by key; in XML each child element carries key="...".
 */
public class UDict extends UObject {
	private final Map<String, UObject> map = new LinkedHashMap<>();

	public void put(String key, UObject o){ map.put(key, o); }

	/** @return the object of the key, or null */
	public UObject getObject(String key){ return map.get(key); }

	@Override
	public Element toElement(Document doc){
		Element e = doc.createElement("dict");
		for(Map.Entry<String, UObject> en : map.entrySet()){
			Element c = en.getValue().toElement(doc);
			c.setAttribute("key", en.getKey());
			e.appendChild(c);
		}
		return e;
	}
}
