/*
 * Parses a column heading of the form label#formula into typed tokens and evaluates it against a
 * Data row and its Result to produce a cell value. The constructors and setFormula split the text
 * and call setHeader, which classifies the formula as a number, a single field name, or a sequence
 * of Key tokens (operators, numbers, field names, statistics, functions, dotted references).
 * getValue then resolves each Key, returning a lone value directly or joining several into one
 * string that is evaluated as a criterion, an equation or a number. Display flags, width and sort
 * order are plain state, and getElement and getObject store and rebuild a heading as XML.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.apache.commons.lang3.SerializationUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Heading implements Serializable, Xmlable, Comparable {

	private int index;
	private String label, formula, heading;
	private int width;
	private boolean isAlphaNumeric;
	private boolean isNumeric;
	private boolean isFormula;

	private double number;
	private Key[] fields;
	private boolean isActive = true;
	private boolean isSelected = false;
	private boolean isDeleted = false;
	private boolean isHidden = false;
	private boolean ascendingOrder;
	/**
	 * Token type codes held in Key.type; setHeader assigns them and getValue switches on them.
	 */
	private static final int ALPHA_NUMERIC = 0;
	private static final int NUMERIC = 1;
	private static final int STATISTIC = 2;
	private static final int MULTIPLE = 3;
	private static final int FUNCTION = 4;
	private static final int OPERATOR = 5;
	public static final String FORMULA_CHAR = "#";
	public static final String OPERATORS = "><=!&|+/*- ";
	/**
	 * The order matters: a statistic's position here is the stat code that getValue switches on,
	 * from 0 for mean to 7 for last.
	 */
	public static final String[] STATISTIC_NAME = { "mean", "median", "min", "max", "count", "percentage", "first", "last" };
	private static final long serialVersionUID = 1L;

	public Heading() {
		this("");
	}

	/**
	 * Text before the first FORMULA_CHAR becomes the label and the rest the formula, so
	 * "Len#length*2" gives label "Len" and formula "length*2"; without the char both equal the
	 * whole text.
	 */
	public Heading(String heading) {
		this.heading = heading;
		if (heading.contains(FORMULA_CHAR)) {
			this.label = heading.substring(0, heading.indexOf(FORMULA_CHAR));
			this.formula = heading.substring(heading.indexOf(FORMULA_CHAR) + 1);
		} else {
			this.label = heading;
			this.formula = heading;
		}
		ascendingOrder = false;
		width = 50;
		setHeader();
	}

	/**
	 * Unlike the one-argument constructor, this leaves width at 0 and ascendingOrder at false.
	 */
	public Heading(String label, String formula) {
		this.label = label;
		this.formula = formula;
		setHeading();
		setHeader();
	}

	/**
	 * Set the label part of the heading name; i.e. all characters
	 * before the formula char.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		// Only the heading text is rebuilt; setHeader is not rerun, so isFormula and the parsed
		// fields keep the values they had.
		this.label = label;
		setHeading();
	}

	/**
	 * Returns the label part of the heading name; i.e. all characters
	 * before the formula char.
	 * @return String
	 */
	public String getLabel() {
		return label;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Set the heading name based on the label and the formula.
	 * The heading name is the label if it equals the formula;
	 * else the heading name is : label + FORMULA_CHAR + formula.
	 */
	private void setHeading() {
		// For example, label "Len" and formula "length*2" give "Len#length*2", while label and
		// formula "area" give "area".
		heading = (label.equals(this.formula) ? label : label + FORMULA_CHAR + this.formula);
	}

	
	public String getHeading() {
		return heading;
	}

	public String getFormula() {
		return formula;
	}

	public boolean containsFormula() {
		return isFormula;
	}

	/**
	 * Rebuilds the heading text and reparses the formula, so getValue uses the new tokens.
	 */
	public void setFormula(String formula) {
		this.formula = formula;
		setHeading();
		setHeader();
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isHidden() {
		return isHidden;
	}
	
	/**
	 * A heading is listed only when it is neither hidden nor deleted.
	 */
	public boolean isListeable() {
		return !isHidden && !isDeleted;
	}
	
	public boolean isAscendingOrder() {
		return ascendingOrder;
	}
	
	public boolean switchSortingOrder() {
		ascendingOrder = !ascendingOrder;
		return ascendingOrder;
	}

	/**
	 * A wholly numeric formula is stored as a constant and a plain field name becomes one Key; any
	 * other formula is split on OPERATORS and each piece is typed in turn.
	 */
	private void setHeader() {
		isNumeric = Property.isNumeric(formula);
		isAlphaNumeric = Property.isAlphaNumeric(formula);
		isFormula = !label.equals(formula);
		ArrayList list = new ArrayList();
		if (isNumeric) {
			number = Property.toDouble(formula);
		} else if (isAlphaNumeric) {
			list.add(new Key(formula, ALPHA_NUMERIC));
		} else {
			Field[] f = Criteria.split(formula, OPERATORS);
			for (int i = 0; i < f.length; i++) {
				String field = f[i].getLabel();
				Key key = new Key(field);
				if (f[i].isOperator())
					key.setType(OPERATOR);
				else if (Property.isNumeric(field))
					key.setType(NUMERIC);
				else if (Property.isAlphaNumeric(field))
					if ("and".equals(field) || "or".equals(field) || "xor".equals(field))
						key.setType(OPERATOR);
					else key.setType(ALPHA_NUMERIC);
				else if (field.contains("(") && field.matches("[\\w]+\\.[a-zA-Z]+[(]{1}[\\w\\.,]*[)]{1}")) {
					key.setType(STATISTIC);
					// statistic names come first, fit names are indexed after them
					String stat = field.substring(field.indexOf(".") + 1, field.indexOf("("));
					// The loop runs one step past the statistic names: a statistic name sets its
					// own index and stops, while a fit name is written as k plus j on every step,
					// so after the last step it holds k plus the STATISTIC_NAME length. A name in
					// neither list leaves stat at 0, the mean code.
					for (int j = 0; j <= STATISTIC_NAME.length; j++) {
						if (j < STATISTIC_NAME.length && STATISTIC_NAME[j].equals(stat)) {
							key.setStat(j);
							break;
						} else {
							for (int k = 0; k < Fit.FIT_NAME.length; k++) {
								if (Fit.FIT_NAME[k].equals(stat)) {
									key.setStat(k + j);
									break;
								}
							}
						}
					}
					key.addParameter(field.substring(0, field.indexOf(".")));
					key.addParameter(
							field.contains("()") ? "" : field.substring(field.indexOf("(") + 1, field.indexOf(")")));
				} else if (field.contains("(") && field.matches("[a-zA-Z]+[(]{1}[\\w,\\.]*[)]{1}")) {
					key.setType(FUNCTION);
					key.addParameter(field.substring(0, field.indexOf("(")));
					key.addParameter(
							field.contains("()") ? "" : field.substring(field.indexOf("(") + 1, field.indexOf(")")));
				} else if (field.contains(".") && field.matches("[\\w]+\\.[\\w]+.*")) {
					key.setType(MULTIPLE);
					key.addParameter(field.substring(0, field.indexOf(".")));
					key.addParameter(field.substring(field.indexOf(".") + 1, field.length()));
				} else
					key.setType(ALPHA_NUMERIC);
				list.add(key);
			}
		}
		fields = (Key[]) list.toArray(new Key[0]);
	}

	public boolean isAlphaNumeric() {
		return isAlphaNumeric;
	}

	/**
	 * A token that resolves to null makes the whole result null. With one token its object is
	 * returned unchanged; with several, each is formatted with Property.toString(object, 9) and
	 * joined before evaluation.
	 */
	public Object getValue(Result result, Data data) {
		if (isNumeric) {
			return number;

		} else if (isAlphaNumeric) {
			return data.get(formula);
		}
		Object object = null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			object = null;
			switch (fields[i].getType()) {
			case STATISTIC:
				if (result == null)
					return null;
				else {
					// Statistics are taken over the named sub-result's values for the parameter,
					// filtered by the row id.
					Result res = result.getSubResult(fields[i].getParameter(0), true);
					if (res == null)
						return null;
					else {
						String para = fields[i].getParameter(1);
						switch(fields[i].getStat()) {
						case 0: object = Geometry.mean(res.getDataD(para, data.id));
							break;
						case 1: object = Geometry.median(res.getDataD(para, data.id));
							break;
						case 2: object = Geometry.min(res.getDataD(para, data.id));
							break;
						case 3: object = Geometry.max(res.getDataD(para, data.id));
							break;
						case 4: 
							double[] array = res.getDataD(para, data.id);
							// With no parameter, count is the length of the value array; otherwise
							// Geometry.count decides what it counts.
							object = (para.length() <= 0) ? array.length : Geometry.count(array);
							break;
						case 5: object = res.getPercentage(para, data.id);
							break;
						case 6: object = Geometry.first(res.getDataD(para, data.id));
							break;
						case 7: object = Geometry.last(res.getDataD(para, data.id));
							break;
						default:
							// Codes above 7 are fit names; subtracting the statistic count
							// recovers the index into Fit.FIT_NAME, and an index that is not
							// positive gives null.
							int fitIndex = fields[i].getStat() - STATISTIC_NAME.length;
							object = (fitIndex > 0) ? new Fit(fitIndex, res, para.split(","), data.id) : null;
							break;
						}
					}
				}
				break;
			case MULTIPLE:
				String p1 = fields[i].getParameter(0);
				String p2 = fields[i].getParameter(1);
				// The row's own value is used first when it holds the full dotted name or the
				// owner name.
				if (data.contains(fields[i].getValue()) || data.contains(p1))
					object = data.get(fields[i].getValue());
				else if (result == null)
					return null;
				else if (result.containsSubResult(p1)) {
					Result res = result.getSubResult(p1);
					if (res != null)
						object = Geometry.mean(res.getDataD(p2, data.id));
					else
						return null;
				} else {
					// The owner names either this result itself, compared without case, or an
					// ancestor row found by getParentData; INDEX returns that row's index.
					Data d = (result.getName().toLowerCase().equals(p1.toLowerCase())) ? data : result.getParentData(data, p1);
					if (d != null) {
						if (p2.equals("INDEX"))
							object = d.getIndex();
						else
							object = duplicateObject(d.get(p2));
					} else
						return null;
				}
				break;
			case NUMERIC:
			case OPERATOR:
				object = fields[i].getValue();
				break;
			case FUNCTION:
				p1 = fields[i].getParameter(0);
				p2 = fields[i].getParameter(1);
				if ("bin".equals(p1)) {
					String[] param = p2.split(",");
					// bin needs exactly four arguments: field, two float bounds and an integer,
					// e.g. "area,0,10,5"; any other count gives null.
					if (param.length == 4)
						object = Geometry.getBin(data.getF(param[0]), Property.toFloat(param[1]), Property.toFloat(param[2]), Property.toInt(param[3]));
					else return null;
				} else {
					// The argument is read from the row as text and the call is evaluated by
					// DoubleEvaluator, e.g. "sqrt(" plus the area value plus ")". An empty
					// argument gives null except for random.
					String value = p2.isEmpty() ? "" : data.getS(p2);
					String evl = p1 + "(" + value + ")";
					object = value.isEmpty() && !"random".equals(p1)? null : new DoubleEvaluator().evaluate(evl);
				}
				break;
			default:
				if (data.contains(fields[i].getValue()))
					object = data.get(fields[i].getValue());
				else
					return null;
				break;
			}
			if (object == null)
				return null;
			if (fields.length <= 1)
				return object;
			builder.append(Property.toString(object, 9));
		}
		if (builder.length() > 0) {
			String s = builder.toString();
			// The joined string is tried in turn as a criterion, an arithmetic equation, a number,
			// and finally returned as plain text.
			if (Property.isCriteria(s))
				return new Boolean(Criteria.evalCriteria(s));
			else if (Property.isEquation(s)) {
				try {
					return new Double(new DoubleEvaluator().evaluate(s));
				} catch (IllegalArgumentException e) {
					MJ.showError("Heading.getValue: " + e);
					return null;
				}
			} else if (Property.isNumeric(s))
				return new Double(s);
			else
				return s;
		}
		return null;
	}

	@Override
	public int compareTo(Object o) {
		// Headings compare by heading text, and strings compare against it; a null heading or any
		// other type gives -1.
		if (o instanceof Heading) {
			Heading h = (Heading)o;
			if (heading != null && h.heading != null) 
				return heading.compareTo(h.heading);
		}  else if (o instanceof String) {
			String s = (String)o;
			if (heading != null) 
				return heading.compareTo(s);
		} 
		return -1;
	}

	@Override
	public String toString() {
		return heading;
	}

	/**
	 * Keeps non-null, non-empty strings in their original order.
	 */
	public static String[] removeEmptyString(String[] array) {
		ArrayList al = new ArrayList();
		for (String s : array)
			if (s != null && s.length() > 0)
				al.add(s);
		return (String[]) al.toArray(new String[0]);
	}

	/**
	 * One parsed token of the formula: value is the raw text, type is one of the codes above, stat
	 * is used by statistic tokens only, and parameters holds the owner or function name and then
	 * the argument text.
	 */
	public class Key implements Serializable {

		public final String value;
		public int type;
		public int stat;
		public ArrayList<String> parameters;

		public Key(String value) {
			this(value, ALPHA_NUMERIC);
		}

		public Key(String value, int type) {
			this.value = value;
			this.type = type;
			parameters = new ArrayList<String>();
		}

		public String getValue() {
			return value;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public void setStat(int stat) {
			this.stat = stat;
		}

		public int getStat() {
			return stat;
		}

		public void addParameter(String p) {
			parameters.add(p);
		}

		public String getParameter(int i) {
			// An index out of range returns an empty string rather than throwing, so a missing
			// parameter reads as "".
			return i < 0 || i >= parameters.size() ? "" : parameters.get(i);
		}
	}

	@Override
	public Element getElement(Document doc) {
		// Only label, formula and the active, hidden and selected flags are written; index, width,
		// deleted state and sort order are not.
		Element e = doc.createElement("heading");
		e.setAttribute("label", label);
		e.setAttribute("formula", formula);
		e.setAttribute("active", Boolean.toString(isActive));
		e.setAttribute("hidden", Boolean.toString(isHidden));
		e.setAttribute("selected", Boolean.toString(isSelected));
		e.setAttribute("class", getClass().getName());
		return e;
	}

	@Override
	public Object getObject(Element e) {
		if (e != null && e.getNodeName().equals("heading")) {
			// Rebuilding from label and formula reparses the formula, so the restored heading
			// evaluates like the stored one.
			Heading h = new Heading(e.getAttribute("label"), e.getAttribute("formula"));
			h.setActive(Boolean.valueOf(e.getAttribute("active")));
			h.setHidden(Boolean.valueOf(e.getAttribute("hidden")));
			h.setSelected(Boolean.valueOf(e.getAttribute("selected")));
			return h;
		}
		return null;
	}

	public static Object duplicateObject(Object o) {
		// Serializable objects are deep-copied with SerializationUtils.clone; other objects are
		// returned as the same reference.
		if (o instanceof Serializable)
			return SerializationUtils.clone((Serializable)o);
		return o;
	}
}
