/*
 * Builds a Swing panel of ten numbered rows, each holding a title, a criteria expression and a
 * colour, below a header row and a caption with an optional refresh button. Values move between
 * the rows and a Property through setParameters and getParameters, under keys built as name + "_"
 * + suffix. Two flags govern the rows: active decides whether the row controls are enabled, and
 * enabled is what isEnabled reports. Only the first row's colour choice is forwarded to the parent
 * ParameterPanel, through selectColor.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class CategoryPanel extends JPanel implements ColorSelectorListener {
	/**
	 * active drives the enabled state of the row controls and starts false, while enabled is only
	 * reported by isEnabled. setEnabled sets both.
	 */
	boolean active, enabled, colorActive;
	String name, propertyName;
	ParameterPanel parent;

	/**
	 * Fixed row count. Stored arrays are truncated or padded to this length, and every loop here
	 * runs over exactly this many rows.
	 */
	public static final int NB_TYPE = 10;
	private Type[] types;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JLabel jTitle;
	private JButton update;

	public CategoryPanel(ParameterPanel parent) {
		this(parent, "TYPE", "TITLE");
	}

	public CategoryPanel(ParameterPanel parent, String name, String propertyName) {
		this(parent, name, propertyName, true);
	}

	public CategoryPanel(ParameterPanel parent, String name, String propertyName, boolean colorActive) {
		// Must run first, because it creates jTitle, update and jScrollPane1, which the lines
		// below use.
		initComponents();
		this.parent = parent;
		this.name = name;
		this.propertyName = propertyName;
		this.colorActive = colorActive;
		this.enabled = true;
		// An empty name leaves the caption blank instead of showing " Detection" alone.
		if (name.length() > 0) {
			jTitle.setText(Property.getFirstLetterUpperCase(name) + " Detection");
		} else {
			jTitle.setText("");
		}
		types = new Type[NB_TYPE];
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new head(Property.getFirstLetterUpperCase(propertyName)));
		for (int i = 0; i < NB_TYPE; i++) {
			types[i] = new Type(i + 1);
			panel.add(types[i]);
		}
		jScrollPane1.setViewportView(panel);
		// For these three names the first row's criteria field stays disabled and greyed, even
		// when the panel is active.
		if (name.equals("TYPE") || name.equals("CATEGORY") || name.equals("TIMETYPE")) {
			types[0].setCriteriaActive(false);
		}
		// Only row 1 reports colour picks to this panel. Colours picked in rows 2 to 10 are not
		// forwarded to the parent.
		types[0].addColorSelectorListener(this);
		update.setIcon(new ImageIcon(getClass().getResource("refresh_small.gif")));
		// Hidden until addButtonActionListener gives it a listener.
		update.setVisible(false);
		update.setUI(new MicrobeJButtonUI());
		// active is still false at this point, so all rows start disabled until setEnabled(true)
		// or addButtonActionListener is called.
		refreshControls();
	}

	/**
	 * Reads the three arrays with an empty array as the fallback, then pads each to NB_TYPE with
	 * Arrays.copyOf. For example, with name "TYPE" and propertyName "TITLE", three stored titles
	 * fill rows 1 to 3, and rows 4 to 10 get null, which setType turns into empty text and a green
	 * colour.
	 */
	public void setParameters(Property param) {
		Property p = (param == null) ? new Property() : param;
		enabled = true;
		String[] titles = (String[]) p.get(name + "_" + propertyName, new String[0]);
		String[] criteriums = (String[]) p.get(name + "_" + "CRITERIUM", new String[0]);
		Color[] colors = (Color[]) p.get(name + "_" + "COLOR", new Color[0]);
		titles = Arrays.copyOf(titles, CategoryPanel.NB_TYPE);
		criteriums = Arrays.copyOf(criteriums, CategoryPanel.NB_TYPE);
		colors = Arrays.copyOf(colors, CategoryPanel.NB_TYPE);
		for (int i = 0; i < CategoryPanel.NB_TYPE; i++) {
			types[i].setType(i + 1, titles[i], criteriums[i], colors[i]);
		}
		// For "TYPE", row 1's colour is then replaced by the COLOR_BOUNDARY value, overriding the
		// stored colour array.
		if (name.equals("TYPE")) {
			types[0].setColor(p.getC("COLOR_BOUNDARY"));
		}
	}

	/**
	 * Called by row 1's colour selector. The choice is passed on only when colour syncing is on
	 * and a parent exists.
	 */
	@Override
	public void selectColor(Color c) {
		if (colorActive && parent != null) {
			parent.updateColor(c);
		}
	}
	
	/**
	 * Pushes a colour into row 1 without going through the parent. It is ignored when colorActive
	 * is false.
	 */
	public void setMainColor(Color c) {
		if (colorActive) {
			types[0].setColor(c);
		}
	}

	/**
	 * Sets both flags, refreshes this panel's rows, then asks the parent to refresh its own
	 * controls.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		active = enabled;
		this.enabled = enabled;
		refreshControls();
		if (parent != null) {
			parent.refreshControls();
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Wraps the array in a new ArrayList so every row shares one suggestion list.
	 */
	public void setAutoTextField(String[] values) {
		final ArrayList<String> al = new ArrayList<>(Arrays.asList(values));
		setAutoTextField(al);
	}

	public void setAutoTextField(final ArrayList<String> al) {
		for (int i = 0; i < NB_TYPE; i++) {
			types[i].setAutoTextField(al);
		}
	}

	public Property getParameters() {
		return getParameters(null);
	}

	/**
	 * Writes all ten rows to the same three keys that setParameters reads, replacing any values
	 * already under those keys. A null argument yields a fresh Property.
	 */
	public Property getParameters(Property param) {
		Property p = (param == null) ? new Property() : param;
		String[] titles = new String[NB_TYPE];
		String[] criteriums = new String[NB_TYPE];
		Color[] colors = new Color[NB_TYPE];
		for (int i = 0; i < NB_TYPE; i++) {
			titles[i] = types[i].getTitle();
			criteriums[i] = types[i].getCriteria();
			colors[i] = types[i].getColor();
		}
		p.set(name + "_" + propertyName, titles);
		p.set(name + "_" + "CRITERIUM", criteriums);
		p.set(name + "_" + "COLOR", colors);
		return p;
	}

	/**
	 * Attaching a listener shows the refresh button and also activates the rows.
	 */
	public void addButtonActionListener(ActionListener listener) {
		update.addActionListener(listener);
		update.setVisible(true);
		active = true;
		refreshControls();
	}

	public final void refreshControls() {
		refreshControls(active);
	}

	/**
	 * Stores the flag so the no-argument overload can replay it later.
	 */
	public final void refreshControls(boolean enabled) {
		active = enabled;
		for (Type t : types) {
			t.refreshControls(active);
		}
	}

	/**
	 * The index is zero-based, so 0 colours the row labelled 1. Values outside 0 to 9 are silently
	 * ignored.
	 */
	public void setColor(int index, Color color) {
		if (index >= 0 && index < CategoryPanel.NB_TYPE) {
			types[index].setColor(color);
		}
	}

	/**
	 * A single editable row. criteriaActive and colorActive can lock its criteria field or colour
	 * selector even while the panel is active.
	 */
	class Type extends JPanel {

		/**
		 * Kept as text because it is used directly as the initial label.
		 */
		String index;
		private final ColorSelector sColor;
		private JButton bColor;
		private JLabel label;
		private AutoTextField tCriteria;
		private JTextField tName;
		private boolean criteriaActive;
		private boolean colorActive;

		public Type(int index) {
			this.index = Integer.toString(index);
			initComponent();
			sColor = new ColorSelector(bColor);
			criteriaActive = true;
			colorActive = true;
		}

		/**
		 * The label is reset from the index argument, and null values become empty text or
		 * Color.green.
		 */
		public void setType(int index, String title, String criteria, Color color) {
			label.setText(Integer.toString(index));
			tName.setText((title == null) ? "" : title);
			tCriteria.setText((criteria == null) ? "" : criteria);
			sColor.setColor((color == null) ? Color.green : color);
		}

		public void setColor(Color c) {
			sColor.setColor(c);
		}

		public void setAutoTextField(final ArrayList<String> al) {
			// Every row receives the same ten characters together with the shared suggestion list.
			Character[] ac = new Character[] { ' ', '>', '<', '=', '&', '|', '+', '-', '*', '/' };
			tCriteria.set(al, ac);
		}

		public String getTitle() {
			return tName.getText();
		}

		public String getCriteria() {
			return tCriteria.getText();
		}

		public Color getColor() {
			return sColor.getColor();
		}

		/**
		 * Each control's enabled state is the panel flag combined with that control's own lock
		 * flag.
		 */
		public void refreshControls(boolean active) {
			label.setEnabled(active);
			tName.setEnabled(active);
			tCriteria.setEnabled(criteriaActive && active);
			// The grey background depends only on criteriaActive, so a locked criteria field stays
			// grey whether or not the panel is active.
			tCriteria.setBackground(criteriaActive ? Color.WHITE : new Color(230, 230, 230));
			sColor.setEnabled(colorActive && active);
		}

		public void setCriteriaActive(boolean active) {
			criteriaActive = active;
		}

		public void setColorActive(boolean active) {
			colorActive = active;
		}

		public void addColorSelectorListener(ColorSelectorListener listener) {
			sColor.addColorSelectorListener(listener);
		}

		public final void initComponent() {

			label = new JLabel();
			tName = new JTextField();
			tCriteria = new AutoTextField();
			bColor = new JButton();

			tName.setUI(new MicrobeJTextUI());
			tCriteria.setUI(new MicrobeJTextUI());
			label.setFont(new Font("Tahoma", 1, 14)); // NOI18N
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			label.setText(index);
			label.setHorizontalTextPosition(SwingConstants.RIGHT);

			tName.setFont(new Font("Tahoma", 0, 10)); // NOI18N
			tName.setToolTipText(
					"Particles that fit critrerium defined in this field or do not fit the other "
							+ "Critrium defined in other fileds are defined as Type 1.");

			tCriteria.setFont(new Font("Tahoma", 0, 10)); // NOI18N
			tCriteria.setToolTipText(
					"Particles that fit critrerium defined in this field or do not fit the other "
							+ "Critrium defined in other fileds are defined as Type 1.");

			bColor.setMargin(new Insets(0, 0, 0, 0));

			GroupLayout layout = new javax.swing.GroupLayout(this);
			this.setLayout(layout);
			// Column widths are 20, 90, a stretchable 120 and 60. The header uses the same values
			// so its captions line up with the rows.
			layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
					.addGap(2, 2, 2).addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(tName, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
					.addComponent(tCriteria, GroupLayout.DEFAULT_SIZE, 120, 32_767).addGap(2, 2, 2)
					.addComponent(bColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)));
			layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
					.addGap(0, 0, 0)
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
							.addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(tName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(tCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(bColor, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addGap(2, 2, 2)));
		}
	}

	/**
	 * A read-only header with grey captions, laid out with the same column widths as Type.
	 */
	class head extends JPanel {

		private javax.swing.JLabel bColor;
		private javax.swing.JLabel label;
		private javax.swing.JLabel tCriteria;
		private javax.swing.JLabel tName;
		private final String field;

		public head(String field) {
			this.field = field;
			initComponent();
		}

		public final void initComponent() {

			label = new javax.swing.JLabel();
			tName = new javax.swing.JLabel();
			tCriteria = new javax.swing.JLabel();
			bColor = new javax.swing.JLabel();

			label.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
			label.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			label.setText(" ");
			label.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

			tName.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
			// The name column caption comes from the constructor, for example "Title" when
			// propertyName is "TITLE".
			tName.setText(field);
			tName.setForeground(new java.awt.Color(153, 153, 153));
			tName.setHorizontalAlignment(SwingConstants.CENTER);

			tCriteria.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
			tCriteria.setText("Criteria");
			tCriteria.setForeground(new java.awt.Color(153, 153, 153));
			tCriteria.setHorizontalAlignment(SwingConstants.CENTER);

			bColor.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
			bColor.setText("Color");
			bColor.setForeground(new java.awt.Color(153, 153, 153));
			bColor.setHorizontalAlignment(SwingConstants.CENTER);

			javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
			this.setLayout(layout);
			layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
					.addGap(2, 2, 2).addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(tName, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)
					.addComponent(tCriteria, GroupLayout.DEFAULT_SIZE, 120, 32_767).addGap(2, 2, 2)
					.addComponent(bColor, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2)));
			layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
					.addGap(0, 0, 0)
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
							.addComponent(label, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(tName, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(tCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addComponent(bColor, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
					.addGap(2, 2, 2)));
		}
	}

	private void initComponents() {

		jPanel1 = new JPanel();
		jTitle = new JLabel();
		update = new JButton();
		jScrollPane1 = new JScrollPane();

		jTitle.setFont(new Font("Tahoma", 1, 14));
		jTitle.setText("Type Detection");

		update.setFont(new Font("Tahoma", 1, 12));
		update.setMargin(new Insets(0, 0, 0, 0));
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The caption sits at the left, and a stretchable gap pushes the 20-pixel refresh button
		// to the right edge.
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup()
						.addGap(0, 0, 0).addComponent(jTitle).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, 32_767)
						.addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup().addGap(0, 0, 0)
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(update, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addComponent(jTitle))
						.addGap(0, 0, 0)));

		jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		// With no horizontal scrolling, the criteria column shrinks or grows to fit the panel
		// width.
		jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addGap(2, 2, 2).addGroup(layout.createParallelGroup(Alignment.TRAILING)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 382, 32_767)
						.addComponent(jPanel1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32_767))
				.addGap(2, 2, 2)));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addGap(2, 2, 2).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(2, 2, 2).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 275, 32_767).addGap(2, 2, 2)));
	}
}
