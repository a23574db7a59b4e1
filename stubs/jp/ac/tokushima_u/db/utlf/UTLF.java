package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the UTLF library: a document of plain XML, whose element utlf holds one content
 * element (dict, array or text), read and written with the JDK.
 */
public class UTLF {
	private final UObject content;

	/** @param content the content of the new document */
	public UTLF(UObject content){ this.content = content; }

	/** Reads the document from a file. */
	public UTLF(File file) throws UTLFException, IOException {
		this(new FileInputStream(file));
	}

	/** Reads the document from a stream, such as the text of toString(), and closes it. */
	public UTLF(InputStream in) throws UTLFException, IOException {
		try(in){
			Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Element first = null;
			for(Node n = top.getFirstChild(); n != null && first == null; n = n.getNextSibling()){
				if(n instanceof Element) first = (Element)n;
			}
			content = (first == null) ? null : UObject.fromElement(first);
		}catch(IOException ex){
			throw ex;
		}catch(Exception ex){
			throw new UTLFException(ex);
		}
	}

	/** @return the content if it is a dict, otherwise null */
	public UDict getContentDict(){
		return (content instanceof UDict) ? (UDict)content : null;
	}

	/** @return the document as XML text */
	@Override
	public String toString(){
		try{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element top = doc.createElement("utlf");
			doc.appendChild(top);
			if(content != null) top.appendChild(content.toElement(doc));
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		}catch(Exception ex){
			throw new IllegalStateException(ex);
		}
	}
}
