/*
 * Converts Java values to DOM elements and back, and reads and writes whole XML files. An instance
 * owns one empty Document made in the constructor; callers fill it with the static getElement and
 * appendChild helpers, then call write to save it. Reading goes the other way: read parses a file
 * and returns its root element, and getObject picks a rebuild path from each element's tag name
 * and its type, dimension and class attributes. The tag and type names written by the getElement
 * overloads are the names getObject compares against, so both sides must change together.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {
	
	/**
	 * The tree that write serializes; it stays null if no document builder could be configured.
	 */
	private Document document;
	
	/**
	 * On a configuration failure the error is shown and document stays null, so getDocument then
	 * returns null.
	 */
	public XmlParser(){
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			document = null;
			MJ.showError("XmlParser: " + e);
		}
	}
	
	public Document getDocument(){
		return document;
	}
	
	/**
	 * Serializes the whole document to the file at path as indented UTF-8 XML 1.0 marked
	 * standalone. Errors are shown through MJ.showError and not thrown, so the caller cannot tell
	 * from this method whether the file was written.
	 */
	public void write(String path){ 
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(new File(path));
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); // indentation
			transformer.transform(source, result);
		} catch(TransformerConfigurationException e){
			MJ.showError("XmlParser.write: " + e);
		} catch(TransformerException e){
			MJ.showError("XmlParser.write: " + e);
		}
	}
	
	/**
	 * Static and independent of any instance. It returns the root element, or null after showing
	 * the error when configuration, parsing or file access fails.
	 */
	public static Element read(String path){
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		try {
			// external entities are not resolved
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay in the tree as reference nodes instead of being replaced by
			// their text.
			documentFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new File(path));
			return document.getDocumentElement();
		}catch (ParserConfigurationException e) {
			MJ.showError("XmlParser.read: " + e);
		} catch (SAXException e) {
			MJ.showError("XmlParser.read: " + e);
		} catch (IOException e) {
			MJ.showError("XmlParser.read: " + e);
		}
		return null;
	}
	
	/* -------------------------- writer -------------------------- */
	
	public static Element getElement(Document document, Object object){
		// Dispatches on the runtime type, and the branch order matters. Xmlable is tested before
		// the arrays. String[] is tested before Object[] because a String[] is also an Object[].
		// Nested arrays such as int[][] reach the Object[] overload. A null object matches no
		// branch and null is returned.
		Element element = null;
		if(object instanceof String || object instanceof Integer || object instanceof Double || object instanceof Float 
				|| object instanceof Boolean || object instanceof Long || object instanceof Short|| object instanceof Byte 
				|| object instanceof Character){
			Class<?> classType = object.getClass();
			// The tag comes from the class name. For example java.lang.Integer becomes "Integer"
			// and then "integer", and java.lang.Character becomes "character". These are the names
			// getObject matches.
			element = document.createElement(classType.getName().replace("java.lang.", "").toLowerCase());
			element.appendChild(document.createTextNode(object.toString()));
		} else if(object instanceof Color){
			element = document.createElement("color");
			// Stored as text in the form "r;g;b;a", for example opaque red is "255;0;0;255".
			// toColor parses this text back.
			element.appendChild(document.createTextNode(toString((Color)object)));
		} else if(object instanceof Font){
			Font font = (Font)object;
			element = document.createElement("font");
			// The font is written as three attributes rather than as toString(Font) text;
			// getObject reads the name, style and size attributes back.
			element.setAttribute("style", Integer.toString(font.getStyle()));
			element.setAttribute("size", Integer.toString(font.getSize()));
			element.setAttribute("name", font.getFontName());
		} else if(object instanceof Xmlable){
			Xmlable bean = (Xmlable)object;
			// The Xmlable builds its own element. The class attribute is added so that getObject
			// can load the class and call getObject(Element) on a new instance of it.
			element = bean.getElement(document);
			element.setAttribute("class", object.getClass().getName());
		} else if(object instanceof int[]){
			element = getElement(document, (int[])object);
		} else if(object instanceof double[]){
			element = getElement(document, (double[])object);
		} else if(object instanceof float[]){
			element = getElement(document, (float[])object);
		} else if(object instanceof boolean[]){
			element = getElement(document, (boolean[])object);
		} else if(object instanceof short[]){
			element = getElement(document, (short[])object);
		} else if(object instanceof long[]){
			element = getElement(document, (long[])object);
		} else if(object instanceof byte[]){
			element = getElement(document, (byte[])object);
		} else if(object instanceof char[]){
			element = getElement(document, (char[])object);
		} else if(object instanceof String[]){
			element = getElement(document, (String[])object);
		} else if(object instanceof Object[]){
			element = getElement(document, (Object[])object);
		} else if(object != null){
			// Fallback for any other type: the class name and the toString text. getObject
			// rebuilds it only if the class is Xmlable; otherwise it shows an error and returns
			// null.
			element = document.createElement("object");
			element.setAttribute("class", object.getClass().getName());
			element.appendChild(document.createTextNode(object.toString()));
		}
		return element;
	}
	
	/**
	 * Each entry becomes a child element with an index attribute, and null entries become empty
	 * <null> elements. The dimension attribute holds this array's length, then for each deeper
	 * level the largest size any child reports. For example, rows int[3] and int[5] report "3" and
	 * "5", so the result is "2,5".
	 */
	public static Element getElement(Document document, Object[] objects){
		Element element = document.createElement("array");
		String arrayType = "object";
		// The class attribute comes from the array's class name with the brackets removed.
		// "[[Ljava.lang.String;" becomes "Ljava.lang.String;" and then "java.lang.String". For
		// int[][] the name "[[I" becomes "I", which has no ';', so no class attribute is set.
		String className = objects.getClass().getName().replace("[", "");
		int[][] dimensions = new int[objects.length][];
		int maxDimension = 0;
		for(int i=0; i<objects.length; i++){
			Element el = objects[i] != null ? getElement(document, objects[i]) : document.createElement("null");
			// The array's type is copied from the children; the rows of an int[][] report
			// "integer", so getObject allocates int arrays.
			arrayType = el.getAttribute("type");
			// Nested arrays carry a comma-separated dimension attribute, which is parsed to ints;
			// scalar children have none and add an empty list.
			dimensions[i] = el.getAttribute("dimension").length() > 0 ? toint(el.getAttribute("dimension").split(",")) : new int[0];
			maxDimension = Math.max(maxDimension, dimensions[i].length);
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("type", arrayType);
		if(className.endsWith(";"))
			element.setAttribute("class", className.substring(1, className.length()-1));
		// arrayDimensions[j] ends as the largest size found at depth j+1 over all children, so
		// ragged rows are covered by their longest one.
		int[] arrayDimensions = new int[maxDimension];
		Arrays.fill(arrayDimensions, 0);
		for(int i=0; i<dimensions.length; i++){
			for(int j=0; j<dimensions[i].length; j++)
				arrayDimensions[j] = Math.max(arrayDimensions[j], dimensions[i][j]);
		}
		String dimension = Integer.toString(objects.length) + ",";
		for(int i=0; i<arrayDimensions.length; i++)
			dimension += Integer.toString(arrayDimensions[i]) + ",";
		// The trailing comma is dropped. An empty Object[] gives "0,", which becomes "0".
		element.setAttribute("dimension", dimension.substring(0, dimension.length()-1));
		return element;
	}
	
	/**
	 * Written with the fixed type "string". Each non-null entry becomes a <string> element through
	 * getElement(Object).
	 */
	public static Element getElement(Document document, String[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "string");
		for(int i=0; i<objects.length; i++){
			Element el = objects[i] != null ? getElement(document, objects[i]) : document.createElement("null");
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	/**
	 * The primitive array overloads share one layout: an <array> element with type and dimension
	 * attributes, and one child per value tagged with the type name and index. For example
	 * int[]{4,7} gives <array type="integer" dimension="2"> with children <integer
	 * index="0">4</integer> and <integer index="1">7</integer>.
	 */
	public static Element getElement(Document document, int[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "integer");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("integer");
			el.appendChild(document.createTextNode(Integer.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, double[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "double");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("double");
			// Double.toString writes text that Double.parseDouble reads back to the same value,
			// including "NaN" and "Infinity".
			el.appendChild(document.createTextNode(Double.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, float[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "float");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("float");
			el.appendChild(document.createTextNode(Float.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, boolean[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "boolean");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("boolean");
			el.appendChild(document.createTextNode(Boolean.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, short[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "short");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("short");
			el.appendChild(document.createTextNode(Short.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, long[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "long");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("long");
			el.appendChild(document.createTextNode(Long.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, byte[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "byte");
		for(int i=0; i<objects.length; i++){
			Element el = document.createElement("byte");
			el.appendChild(document.createTextNode(Byte.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	public static Element getElement(Document document, char[] objects){
		Element element = document.createElement("array");
		element.setAttribute("type", "character");
		for(int i=0; i<objects.length; i++){
			// Each char is stored as one-character text under the same "character" tag the boxed
			// Character branch uses.
			Element el = document.createElement("character");
			el.appendChild(document.createTextNode(Character.toString(objects[i])));
			el.setAttribute("index", Integer.toString(i));
			element.appendChild(el);
		}
		element.setAttribute("dimension", Integer.toString(objects.length));
		return element;
	}
	
	
	/* -------------------------- reader -------------------------- */
	
	public static Object getObject(Element element){
		// A null element, or an unknown tag without a class attribute, yields null. A reflective
		// failure on the array and class paths is shown and also yields null.
		if(element != null){
			String type = element.getNodeName();
			String className = element.getAttribute("class");
			// Boxed scalars parse the element text. A number that does not parse throws
			// NumberFormatException out of this method. The character branch takes the first char,
			// so it needs non-empty text.
			if(type.equals("string"))
				return element.getTextContent();
			else if(type.equals("boolean"))
				return new Boolean(element.getTextContent());
			else if(type.equals("double"))
				return new Double(element.getTextContent());
			else if(type.equals("float"))
				return new Float(element.getTextContent());
			else if(type.equals("integer"))
				return new Integer(element.getTextContent());
			else if(type.equals("character"))
				return new Character(element.getTextContent().charAt(0));
			else if(type.equals("byte"))
				return new Byte(element.getTextContent());
			else if(type.equals("long"))
				return new Long(element.getTextContent());
			else if(type.equals("short"))
				return new Short(element.getTextContent());
			else if(type.equals("color"))
				return toColor(element.getTextContent());
			else if(type.equals("font")){
				String name = element.getAttribute("name");
				// Style and size must be integer attributes, or parseInt throws.
				int style = Integer.parseInt(element.getAttribute("style"));
				int size = Integer.parseInt(element.getAttribute("size"));
				return new Font(name, style, size);
			} else if(type.equals("array")){
				String arrayType = element.getAttribute("type");
				// A single value such as "5" selects the one-dimensional path; a value such as
				// "2,5" selects the nested path.
				int[] dimension = toint(element.getAttribute("dimension").split(","));
				// The values come from the child texts in document order; the index attributes are
				// not read.
				if(dimension.length == 1){
					if(arrayType.equals("integer"))
						return toint(getChildContent(element));
					else if(arrayType.equals("double"))
						return todouble(getChildContent(element));
					else if(arrayType.equals("float"))
						return tofloat(getChildContent(element));
					else if(arrayType.equals("boolean"))
						return toboolean(getChildContent(element));
					else if(arrayType.equals("string"))
						return getChildContent(element);
					else if(arrayType.equals("byte"))
						return tobyte(getChildContent(element));
					else if(arrayType.equals("long"))
						return tolong(getChildContent(element));
					else if(arrayType.equals("short"))
						return toshort(getChildContent(element));
					else if(arrayType.equals("character"))
						return tochar(getChildContent(element));
					else if(className.length() > 0){
						// The array is allocated with the element type named in class, so a
						// Color[] comes back as Color[] rather than Object[]. Each child is
						// rebuilt recursively. A one-dimensional array with a non-primitive type
						// and no class attribute matches no branch and ends as null.
						Element[] children = getChildElement(element);
						try {
							Object[] objects = className.length() > 0
									? (Object[])Array.newInstance(Class.forName(className), children.length)
									: new Object[children.length];
							for(int i=0; i<children.length; i++)
								objects[i] = getObject(children[i]);
							return objects;
						} catch (ClassNotFoundException e) {
							MJ.showError("XmlParser.getArrayObject: " + e);
						} catch(IllegalArgumentException e){
							MJ.showError("XmlParser.getArrayObject: " + e);					
						} catch(NegativeArraySizeException e){
							MJ.showError("XmlParser.getArrayObject: " + e);					
						}					
					}	
				} else {
					// The full rectangular array is allocated first; each top-level slot is then
					// replaced by the rebuilt child. For "2,5" with type integer this makes an
					// int[2][5], and each row is then set to the child's own int[], so ragged row
					// lengths survive.
					Element[] children = getChildElement(element);
					try {
						Object objects;
						if(arrayType.equals("integer"))
							objects = Array.newInstance(int.class, dimension);
						else if(arrayType.equals("double"))
							objects = Array.newInstance(double.class, dimension);
						else if(arrayType.equals("float"))
							objects = Array.newInstance(float.class, dimension);
						else if(arrayType.equals("boolean"))
							objects = Array.newInstance(boolean.class, dimension);
						else if(arrayType.equals("string"))
							objects = Array.newInstance(String.class, dimension);
						else if(arrayType.equals("long"))
							objects = Array.newInstance(long.class, dimension);
						else if(arrayType.equals("short"))
							objects = Array.newInstance(short.class, dimension);
						else if(arrayType.equals("byte"))
							objects = Array.newInstance(byte.class, dimension);
						else if(arrayType.equals("character"))
							objects = Array.newInstance(char.class, dimension);
						else		
							objects = className.length() > 0 
									? Array.newInstance(Class.forName(className), dimension)
									: Array.newInstance(Object.class, dimension);
						for(int i=0; i<children.length; i++){
							Array.set(objects, i, getObject(children[i]));
						}
						return objects;
					} catch (ClassNotFoundException e) {
						MJ.showError("XmlParser.getArrayObject: " + e);
					} catch(IllegalArgumentException e){
						MJ.showError("XmlParser.getArrayObject: " + e);					
					} catch(NegativeArraySizeException e){
						MJ.showError("XmlParser.getArrayObject: " + e);					
					}				
				}
			} else if(className.length() > 0){
				// Any other tag needs a class attribute. Type "property" uses the Property
				// constructor path; otherwise the class must implement Xmlable.
				if("property".equals(element.getAttribute("type"))){
					return getPropertyBasedObject(element);
				} else {
					try {
						// The class is loaded through this class's loader without running its
						// static initializers. It needs a public no-argument constructor and a
						// public getObject(Element). The result is what that method returns, not
						// the blank instance itself.
						Class<?> classTemp = Class.forName(className, false, XmlParser.class.getClassLoader());
						if(!Xmlable.class.isAssignableFrom(classTemp)){
							MJ.showError("XmlParser.getObject: " + className + " is not Xmlable");
							return null;
						}
						Method method = classTemp.getMethod("getObject", Class.forName("org.w3c.dom.Element"));
						Object object = classTemp.newInstance();
						if(object != null)
							return method.invoke(object, element);
					} catch(InstantiationException e){
						MJ.showError("XmlParser.getObject: " + e);					
					} catch (ClassNotFoundException e) {
						MJ.showError("XmlParser.getObject: " + e);
					} catch(NoSuchMethodException e){
						MJ.showError("XmlParser.getObject: " + e);					
					} catch(SecurityException e){
						MJ.showError("XmlParser.getObject: " + e);					
					} catch(IllegalAccessException e){
						MJ.showError("XmlParser.getObject: " + e);					
					} catch(IllegalArgumentException e){
						MJ.showError("XmlParser.getObject: " + e);					
					} catch(InvocationTargetException e){
						// Shows the exception thrown inside getObject rather than the reflective
						// wrapper.
						MJ.showError("XmlParser.getObject: " + e.getTargetException());					
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns only direct child elements, skipping text nodes such as the indentation whitespace
	 * that write adds. The array is sized for all child nodes and then trimmed to the number of
	 * elements found.
	 */
	public static Element[] getChildElement(Element element){
		if(element != null){
			NodeList nodes =  element.getChildNodes();
			int nodeLength = nodes.getLength();
			Element[] children = new Element[nodeLength];
			int index = 0;
			for(int i=0; i<nodeLength; i++){
				if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					children[index++] = (Element)nodes.item(i);
			}
			return Arrays.copyOf(children, index);
		} else
			return new Element[0];
	}
	
	/**
	 * Text of each direct child element in document order; a null element gives an empty array.
	 */
	public static String[] getChildContent(Element element){
		if(element != null){
			Element[] children = getChildElement(element);
			String[] values = new String[children.length];
			for(int i=0; i<children.length; i++)
				values[i] = children[i].getTextContent();
			return values;
		} else
			return new String[0];
	}
	
	/**
	 * Returns the first direct child that is an element, or null if there is none or the element
	 * is null.
	 */
	public static Element getFirstChildElement(Element element){
		if(element != null){
			NodeList nodes =  element.getChildNodes();
			int nodeLength = nodes.getLength();
			for(int i=0; i<nodeLength; i++){
				if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					return (Element)nodes.item(i);
			}
		}
		return null;
	}
	
	/* -------------------------- tools -------------------------- */

	public static int[] toint(String[] strings){
		// Used for both array values and dimension attributes; a single unparsable entry throws
		// NumberFormatException.
		int[] values = new int[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Integer.parseInt(strings[i]);
		return values;
	}
	
	public static double todouble(String string){
		// Empty text becomes NaN, while the array overload below throws on an empty entry.
		return string.isEmpty() ? Double.NaN : Double.parseDouble(string);
	}
	
	public static double[] todouble(String[] strings){
		double[] values = new double[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Double.parseDouble(strings[i]);
		return values;
	}
	
	public static float[] tofloat(String[] strings){
		float[] values = new float[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Float.parseFloat(strings[i]);
		return values;
	}
	
	public static boolean toboolean(String string){
		// Only "true", in any letter case, gives true; any other text gives false.
		return Boolean.parseBoolean(string);
	}
	
	public static boolean[] toboolean(String[] strings){
		boolean[] values = new boolean[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Boolean.parseBoolean(strings[i]);
		return values;
	}
	
	public static byte[] tobyte(String[] strings){
		byte[] values = new byte[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Byte.parseByte(strings[i]);
		return values;
	}
	
	public static long[] tolong(String[] strings){
		long[] values = new long[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Long.parseLong(strings[i]);
		return values;
	}
	
	public static short[] toshort(String[] strings){
		short[] values = new short[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = Short.parseShort(strings[i]);
		return values;
	}
	
	public static char[] tochar(String[] strings){
		char[] values = new char[strings.length];
		for(int i=0; i<strings.length; i++)
			values[i] = strings[i].length() > 0 ? strings[i].charAt(0) : new Character(' ').charValue();
		return values;
	}
	
	public static void appendChild(Document document, Element element, String id, Object object){
		// A null object adds no child, so getChildObject later returns null for that id.
		if(object != null){
			Element child = getElement(document, object);
			// The id is the key getChildObject searches for when reading the value back.
			child.setAttribute("id", id);
			element.appendChild(child);
		}
	}
	
	public static Object getChildObject(Element element, String id){
		// Searches direct children only and returns the first whose id matches; a null id returns
		// null without searching.
		NodeList children =  element.getChildNodes();
		int nodeLength = children.getLength();
		if(id != null){
			for(int i=0; i<nodeLength; i++){
				if(children.item(i).getNodeType() == Node.ELEMENT_NODE){
					Element child = (Element)children.item(i);
					if(id.equals(child.getAttribute("id"))){
						return getObject(child);
					}
				}
			}
		}
		return null;
	}
	
	public static Element getPropertyBasedElement(Document document, Object object, Property property){
		// The tag is the class's simple name, but getObject identifies this form by the class
		// attribute and the "property" type, not by the tag.
		Element element = document.createElement(object.getClass().getSimpleName());
		element.setAttribute("class", object.getClass().getName());
		element.setAttribute("type", "property");
		// The Property is stored as the child with id "parameters"; if it is null, no child is
		// written and getPropertyBasedObject uses a new Property() instead.
		appendChild(document, element, "parameters", property);
		return element;
	}
	
	public static Object getPropertyBasedObject(Element element){
		if(element != null){
			// Rebuilds the object by calling the class's public constructor that takes a single
			// Property. Any reflective failure is shown and null is returned.
			String className = element.getAttribute("class");
			Object child = getChildObject(element, "parameters");
			Property properties = child != null ? (Property)child: new Property();
			try {
				Class<?> classTemp = Class.forName(className);
				Constructor<?> constructor = classTemp.getConstructor(Class.forName("iu.ducret.MicrobeJ.Property"));
				return constructor.newInstance(properties);
			} catch (IllegalAccessException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (InstantiationException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (InvocationTargetException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (ClassNotFoundException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (NoSuchMethodException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (SecurityException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			} catch (IllegalArgumentException e) {
				MJ.showError("XmlParser.getPropertyObject: " + e);
			}
		}
		return null;
	}
	
	public static String toString(Font font){
		// The form is "name;style;size", for example "Dialog;1;12", which toFont parses back. A
		// null font gives an empty string.
		return font != null ? font.getFontName() + ";" + Integer.toString(font.getStyle()) + ";" + Integer.toString(font.getSize()) : "";
	}
	
	public static String toString(Color color){
		return color != null? 
				Integer.toString(color.getRed()) + ";" + 
				Integer.toString(color.getGreen()) + ";" + 
				Integer.toString(color.getBlue()) + ";" + 
				Integer.toString(color.getAlpha()) : "";
	}
	
	public static String toString(int value){
		return Integer.toString(value);
	}
	
	public static String toString(double value){
		return Double.toString(value);
	}
	
	public static Color toColor(String string){
		// Needs at least four parts; fewer gives Color.WHITE, and non-numeric parts throw
		// NumberFormatException.
		String[] s = string.split(";");
		return s != null && s.length > 3 ? new Color(Integer.parseInt(s[0]), 
				Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3])) : Color.WHITE;
	}
	
	public static Font toFont(String string){
		// Needs at least three parts, otherwise the result is null. The style and size must be
		// integers.
		String[] s = string.split(";");
		return s != null && s.length > 2 ? new Font(s[0], Integer.parseInt(s[1]), Integer.parseInt(s[2])) : null;
	}

}
