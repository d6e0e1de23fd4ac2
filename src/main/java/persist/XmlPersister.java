/*
 * Turns an XML string into a new object graph. The public read parses the text into a DOM, and the
 * private read creates the target instance and walks the root's child elements. For each child,
 * field finds the matching instance field, and value either converts the element's text or calls
 * read again for a nested class. No state is kept between calls. Unknown elements fail only in
 * strict mode, and unreadable numbers become ParseFailure.
 */
package persist;

import com.google.gson.annotations.SerializedName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import parse.ParseFailure;

/**
 * Reads an XML document into an object by reflection: each child element sets the field of its
 * name (or of its @SerializedName); repeated elements of a List field are its items, each read
 * into the list's item class; other classes are read as nested elements. Text of number fields
 * that is empty leaves them unset.
 */
public class XmlPersister {

	/**
	 * @param strict when true an element that names no field is an error, otherwise it is skipped
	 */
	public <T> T read(Class<T> type, String xml, boolean strict) throws PersistException, IOException, ParserConfigurationException, SAXException, ParseFailure, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return read(type, root, strict);
	}

	private <T> T read(Class<T> type, Element element, boolean strict) throws PersistException, ParseFailure, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// The class needs a no-argument constructor, which may be private; without one,
		// NoSuchMethodException reaches the caller.
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		T object = constructor.newInstance();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element child = (Element) node;
			Field field = field(type, child.getTagName());
			if (field == null) {
				if (strict) throw new PersistException("<" + child.getTagName() + "> names no field of " + type.getName());
				continue;
			}
			field.setAccessible(true);
			if (List.class.isAssignableFrom(field.getType())) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) field.get(object);
				// A list the constructor already filled keeps its items, and the parsed items are
				// appended after them in document order.
				if (list == null) field.set(object, list = new ArrayList<Object>());
				// The field must be declared with a concrete class argument such as List<String>;
				// a raw List or a wildcard argument fails this cast.
				Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				list.add(value(itemType, child, strict));
			} else {
				Object value = value(field.getType(), child, strict);
				// value returns null only for empty number or boolean text, so <count></count>
				// leaves an int count at its initial value.
				if (value != null) field.set(object, value);
			}
		}
		return object;
	}

	private Object value(Class<?> type, Element element, boolean strict) throws PersistException, ParseFailure, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		String text = element.getTextContent().trim();
		try {
			if (type == String.class) return text;
			if (type == int.class || type == Integer.class) return text.isEmpty() ? null : Integer.valueOf(text);
			if (type == double.class || type == Double.class) return text.isEmpty() ? null : Double.valueOf(text);
			if (type == float.class || type == Float.class) return text.isEmpty() ? null : Float.valueOf(text);
			if (type == long.class || type == Long.class) return text.isEmpty() ? null : Long.valueOf(text);
			if (type == boolean.class || type == Boolean.class) return text.isEmpty() ? null : Boolean.valueOf(text);
		} catch (NumberFormatException e) {
			// Example: <count>4x</count> for an int field fails in Integer.valueOf and becomes a
			// ParseFailure with the message <count>4x and the original exception as its cause.
			throw new ParseFailure("<" + element.getTagName() + ">" + text, e);
		}
		return read(type, element, strict);
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
				SerializedName serializedName = f.getAnnotation(SerializedName.class);
				if (name.equals(serializedName != null ? serializedName.value() : f.getName())) return f;
			}
		}
		return null;
	}
}
