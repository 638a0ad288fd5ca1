/*
 * Lets the user edit movement-type, MSD and behavior settings, and copies them between Swing
 * widgets and a Property bag under fixed keys. setParameters pushes stored values, or defaults,
 * into the widgets, and getParameters writes the current widget state back under the same keys.
 * refreshControls works out which widgets are enabled from a stored active flag, the
 * Basic/Advanced mode and the two section check boxes. The check-box and mode handlers call it
 * again whenever one of those inputs changes. The mode and center handlers go through the parent
 * panel's refreshControls when a parent is set.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 * A plain JPanel subclass that can be placed inside a parent parameter panel; every widget field
 * is created by initComponents, so no other member may touch a widget before the constructor has
 * called it.
 */
public class TypeDisplacementPanel extends JPanel{
    /**
     * Last value given to refreshControls(boolean); the no-argument refreshControls reuses it, so
     * the check-box handlers can refresh without knowing whether the panel is active. It is false
     * until the first explicit refresh.
     */
    boolean active;
    /**
     * Copy of the enabling state chosen by the most recent refresh, always equal to active
     * afterwards.
     */
    boolean enabled;
    /**
     * May be null; the mode and center handlers then fall back to this panel's own refresh instead
     * of the parent's.
     */
    ParameterPanel parent;

    /**
     * The two section check boxes, MSD at index 0 and behavior at index 1, in the same order as
     * optionsPanel.
     */
    private final JCheckBox[] options;

    /**
     * Section panels paired index by index with options: jPanelMSD goes with cbMSD1,
     * jPanelBehavior with cbParticleOutputBehavior1.
     */
    private final JPanel[] optionsPanel;
    /**
     * Icon looked up by the name "extend" through MJ.getIcon.
     */
    private final ImageIcon panelOpen;
    /**
     * Icon looked up by the name "collapse" through MJ.getIcon.
     */
    private final ImageIcon panelClose;
    
    /** Creates new form TypeDisplacementPanel */
    public TypeDisplacementPanel(ParameterPanel parent) {
        // Must run before every other statement: the arrays and setUI calls below read widget
        // fields that are still null until initComponents assigns them, and a setUI call on a null
        // field would throw NullPointerException.
        initComponents();
        this.parent = parent;

        // The array order here sets the pairing used with optionsPanel, so both arrays must be
        // reordered together.
        this.options = new JCheckBox[]{cbMSD1, cbParticleOutputBehavior1};
        this.optionsPanel = new JPanel[]{jPanelMSD, jPanelBehavior};
        this.panelOpen = MJ.getIcon("extend");
        this.panelClose = MJ.getIcon("collapse");
        // Swaps the UI delegates of the editable widgets for the program's own text, combo-box and
        // check-box UIs; labels and panels keep the default look.
        tTrackingMSDDelta.setUI(new MicrobeJTextUI());
        tTrackingMaxDist2.setUI(new MicrobeJTextUI());
        tTrackingMaxDist3.setUI(new MicrobeJTextUI());
        tTrackingMaxRotation.setUI(new MicrobeJTextUI());
        cMode1.setUI(new MicrobeJComboBoxUI());
        cbMSD1.setUI(new MicrobeJCheckBoxUI());
        cbParticleOutputMSD.setUI(new MicrobeJCheckBoxUI());
        cbParticleOutputBehavior1.setUI(new MicrobeJCheckBoxUI());
        cbParticleOutputBehaviorMode.setUI(new MicrobeJCheckBoxUI());
        cbAdvancedCenter.setUI(new MicrobeJCheckBoxUI());
    }
    
    /**
     * A null argument is replaced by an empty Property, so every widget falls back to the default
     * given in its getter call. For example, an empty property gives mode Basic, center unchecked,
     * MSD unchecked, max lag "20", moving "auto", confinement built from "1" and "15", and
     * spinning built from "0.2" and "pi". Enable states are not recomputed here; they only follow
     * the new values once refreshControls runs.
     */
    public void setParameters(Property parameters){
        Property property = parameters==null ? new Property() : parameters;
        // The stored boolean chooses the combo index: true selects 1 ("Advanced") and false
        // selects 0 ("Basic"). This is the exact inverse of the test in getParameters.
        cMode1.setSelectedIndex(property.getB("TYPE_DISPLACEMENT_ADVANCED", false) ? 1:0);
        cbAdvancedCenter.setSelected(property.getB("TYPE_DISPLACEMENT_ADVANCED_CENTER", false));
        cbMSD1.setSelected(property.getB("TYPE_DISPLACEMENT_MSD", false));
        // Text fields receive the stored strings as they are; nothing is parsed or checked in this
        // panel.
        tTrackingMSDDelta.setText(property.getS("TYPE_DISPLACEMENT_MSD_MAXLAG", "20"));
        cbParticleOutputBehavior1.setSelected(property.getB("TYPE_BEHAVIOR", false));
        cbParticleOutputMSD.setSelected(property.getB("TYPE_DISPLACEMENT_MSD_RESULT", false));
        // The default "auto" is kept as literal text, so the moving field can hold either a number
        // or that word.
        tTrackingMaxDist2.setText(property.getS("MOVING_MIN", "auto"));
        // getRange reads the two keys CONFINEMENT_MIN and CONFINEMENT_MAX, with fallbacks "1" and
        // "15", into the one text shown in the field. getParameters writes that text back through
        // setRange under the same two keys.
        tTrackingMaxDist3.setText(property.getRange("CONFINEMENT_MIN", "CONFINEMENT_MAX", "1", "15"));
        // Same pattern as the confinement field, using the ROTATION_MIN and ROTATION_MAX keys with
        // fallbacks "0.2" and "pi".
        tTrackingMaxRotation.setText(property.getRange("ROTATION_MIN", "ROTATION_MAX", "0.2", "pi"));
    }

    /**
     * Returns the current settings in a new Property, by passing null to the overload below.
     */
    public Property getParameters(){
        return getParameters(null);
    }

    /**
     * Writes into the given Property and returns that same instance, so a caller can collect
     * several panels into one bag; null makes a fresh one. Keys already present are overwritten
     * with the widget values, and keys this panel does not handle are left as they were.
     */
    public Property getParameters(Property parameters){
        Property property = parameters==null ? new Property() : parameters;
        // Index 1 is the "Advanced" entry of the combo model, so Advanced is stored as true and
        // Basic as false.
        property.set("TYPE_DISPLACEMENT_ADVANCED", cMode1.getSelectedIndex() == 1);
        property.set("TYPE_DISPLACEMENT_ADVANCED_CENTER", cbAdvancedCenter.isSelected());
        property.set("TYPE_DISPLACEMENT_MSD", cbMSD1.isSelected());
        // The max lag goes in as the raw field text; a non-numeric entry is stored as typed.
        property.set("TYPE_DISPLACEMENT_MSD_MAXLAG", tTrackingMSDDelta.getText());
        property.set("TYPE_DISPLACEMENT_MSD_RESULT", cbParticleOutputMSD.isSelected());
        property.set("TYPE_BEHAVIOR", cbParticleOutputBehavior1.isSelected());
        // Stored as raw text, so "auto" and numeric entries are both kept unchanged.
        property.set("MOVING_MIN", tTrackingMaxDist2.getText());
        // Hands the whole confinement text to setRange, which stores it under the min and max
        // keys; this mirrors the getRange call in setParameters.
        property.setRange("CONFINEMENT_MIN", "CONFINEMENT_MAX", tTrackingMaxDist3.getText());
        property.setRange("ROTATION_MIN", "ROTATION_MAX", tTrackingMaxRotation.getText());
        return property;
    }

    /**
     * Rewrites the two distance labels with the given unit; for example "um" gives "Moving
     * [um/f]:" and "Confined [um]:". Until this is called the labels show their initial "[p]"
     * texts.
     */
    public final void setUnits(String units){
        jLabelDistance1.setText("Moving ["+units+"/f]:");
        jLabelDistance2.setText("Confined ["+units+"]:");
    }
    
    /**
     * Re-applies the enable rules with the stored active flag; the MSD and behavior check-box
     * handlers use this form.
     */
    public final void refreshControls(){
        refreshControls(active);
    }

    /**
     * Stores the flag, then enables each widget from it and from the current selections. For
     * example, with active true and mode Basic, the spinning field and center box are disabled;
     * with Advanced they are enabled. With active false every control below is disabled, whatever
     * is selected.
     */
    public final void refreshControls(boolean active){
        this.active = active;
        boolean enabled = active;
        this.enabled = enabled;

        // The moving and confinement fields and the mode combo depend only on the active flag.
        tTrackingMaxDist2.setEnabled(enabled);
        tTrackingMaxDist3.setEnabled(enabled);
        cMode1.setEnabled(enabled);
        // Spinning and center apply only in Advanced mode, so they also need the combo to be at
        // index 1.
        tTrackingMaxRotation.setEnabled(enabled && this.isTypeDisplacementAdvancedActive());
        cbAdvancedCenter.setEnabled(enabled && this.isTypeDisplacementAdvancedActive());

        // The MSD toggle itself follows only the active flag, so it can still be ticked while its
        // dependent fields are greyed out.
        cbMSD1.setEnabled(enabled);
        // The detailed-result box and the max-lag field are usable only when the panel is active
        // and MSD is ticked.
        cbParticleOutputMSD.setEnabled(enabled && cbMSD1.isSelected());
        tTrackingMSDDelta.setEnabled(enabled && cbMSD1.isSelected());

        // The behavior toggle likewise follows only the active flag.
        cbParticleOutputBehavior1.setEnabled(enabled);
        // The simplified-mode box needs both the active flag and a ticked behavior toggle.
        cbParticleOutputBehaviorMode.setEnabled(enabled && cbParticleOutputBehavior1.isSelected());

        // The behavior row is shown only when MJ.isDevMode() returns true. This check runs on
        // every refresh, whatever the active flag is.
        jPanel1.setVisible(MJ.isDevMode());
    }

    /**
     * True only when the mode is Advanced and the center box is ticked. A ticked box in Basic mode
     * still gives false.
     */
    public boolean isCenterActive(){
        return this.isTypeDisplacementAdvancedActive() && cbAdvancedCenter.isSelected();
    }

    /**
     * Index 1 is "Advanced" in the model set in initComponents; reordering that model changes the
     * meaning of this test and of the stored TYPE_DISPLACEMENT_ADVANCED value.
     */
    public boolean isTypeDisplacementAdvancedActive(){
        return cMode1.getSelectedIndex()==1;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget first, then sets fonts, texts, tooltips and listeners, then builds
        // the nested GroupLayouts from the inner panels out to this panel.
        jLabel1 = new JLabel();
        jPanel2 = new JPanel();
        jLabelDistance1 = new JLabel();
        jLabelDistance2 = new JLabel();
        tTrackingMaxDist3 = new JTextField();
        tTrackingMaxDist2 = new JTextField();
        jLabelDistance3 = new JLabel();
        jLabelDistance26 = new JLabel();
        cbAdvancedCenter = new JCheckBox();
        tTrackingMaxRotation = new JTextField();
        jLabelDistance4 = new JLabel();
        // The mode selector is an AutoComboBox stored in a raw JComboBox field.
        cMode1 = new AutoComboBox();
        jPanelMSD = new JPanel();
        jLabelDistance17 = new JLabel();
        jLabelDistance18 = new JLabel();
        tTrackingMSDDelta = new JTextField();
        cbParticleOutputMSD = new JCheckBox();
        cbMSD1 = new JCheckBox();
        jLabel3 = new JLabel();
        jPanel1 = new JPanel();
        jPanelBehavior = new JPanel();
        jLabelDistance19 = new JLabel();
        cbParticleOutputBehaviorMode = new JCheckBox();
        jPanelBehavior1 = new JPanel();
        cbParticleOutputBehavior1 = new JCheckBox();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();

        // Font style 1 is Font.BOLD and 0 is Font.PLAIN, so section headers are bold 14 pt and
        // field labels plain 10 pt.
        jLabel1.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setText("Type of Movement");

        jPanel2.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabelDistance1.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance1.setText("Distance [p]:");
        jLabelDistance1.setToolTipText("");

        jLabelDistance2.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance2.setText("Dist. Conf. [p]:");
        jLabelDistance2.setToolTipText("");

        tTrackingMaxDist3.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        tTrackingMaxDist3.setHorizontalAlignment(SwingConstants.RIGHT);
        // Initial text shown until setParameters replaces it.
        tTrackingMaxDist3.setText("3-15");
        tTrackingMaxDist3.setToolTipText("The maximum number of Pixels a Maxima is allowed to move between two succeeding frames. Values may range between 0 (no displacement) and \u2018Infinity\u2019.");

        tTrackingMaxDist2.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        tTrackingMaxDist2.setHorizontalAlignment(SwingConstants.RIGHT);
        tTrackingMaxDist2.setText("3-15");
        tTrackingMaxDist2.setToolTipText("The maximum number of Pixels a Maxima is allowed to move between two succeeding frames. Values may range between 0 (no displacement) and \u2018Infinity\u2019.");

        jLabelDistance3.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance3.setText("Mode:");
        jLabelDistance3.setToolTipText("");

        jLabelDistance26.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance26.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance26.setText("Display Center:");
        jLabelDistance26.setToolTipText("");

        cbAdvancedCenter.setFont(new Font("Tahoma", 1, 10)); // NOI18N
        // The center box starts ticked but disabled; refreshControls enables it only in Advanced
        // mode while the panel is active.
        cbAdvancedCenter.setSelected(true);
        cbAdvancedCenter.setEnabled(false);
        cbAdvancedCenter.setMargin(new Insets(0, 0, 0, 0));
        // Clicking the center box triggers a refresh, through the parent when one is set.
        cbAdvancedCenter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbAdvancedCenterActionPerformed(evt);
            }
        });

        tTrackingMaxRotation.setFont(new Font("Tahoma", 0, 10));
        tTrackingMaxRotation.setHorizontalAlignment(SwingConstants.RIGHT);
        tTrackingMaxRotation.setText("3-15");
        tTrackingMaxRotation.setToolTipText("The maximum number of Pixels a Maxima is allowed to move between two succeeding frames. Values may range between 0 (no displacement) and \u2018Infinity\u2019.");

        jLabelDistance4.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance4.setText("Spinning [rad/f]:");
        jLabelDistance4.setToolTipText("");

        // The model order fixes the index meaning: 0 is Basic and 1 is Advanced.
        cMode1.setFont(new Font("Tahoma", 0, 10));
        cMode1.setModel(new DefaultComboBoxModel<String>(new String[] { "Basic", "Advanced" }));
        // Changing the mode triggers a refresh so that the spinning and center widgets follow the
        // new mode.
        cMode1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cMode1ActionPerformed(evt);
            }
        });

        // Movement box: labels 90 px wide in a left column, fields 72 px wide beside them, with 5
        // px outer margins and 4 px between label and field. GroupLayout needs every component
        // placed in both the horizontal and the vertical group, so a widget added here must also
        // go into the vertical group below.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabelDistance1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelDistance2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                        .addGap(4, 4, 4)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tTrackingMaxDist3, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
                            .addComponent(tTrackingMaxDist2, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelDistance3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(cMode1, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelDistance4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(tTrackingMaxRotation, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelDistance26, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(cbAdvancedCenter, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)))
                .addGap(5, 5, 5))
        );
        // Rows from top to bottom are Mode, Moving, Confined, Spinning and Display Center, each 20
        // px high with 2 px between rows.
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cMode1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tTrackingMaxDist2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tTrackingMaxDist3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tTrackingMaxRotation, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbAdvancedCenter, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance26, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // Bordered box holding the MSD settings, placed to the right of the movement box.
        jPanelMSD.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabelDistance17.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance17.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance17.setText("Delta Max [f]:");
        jLabelDistance17.setToolTipText("");

        jLabelDistance18.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance18.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance18.setText("Detailled Result(s):");
        jLabelDistance18.setToolTipText("");

        // The initial "20" matches the max-lag default used by setParameters.
        tTrackingMSDDelta.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        tTrackingMSDDelta.setHorizontalAlignment(SwingConstants.RIGHT);
        tTrackingMSDDelta.setText("20");
        tTrackingMSDDelta.setToolTipText("The maximum number of Pixels a Maxima is allowed to move between two succeeding frames. Values may range between 0 (no displacement) and \u2018Infinity\u2019.");

        // Detailed-result toggle with no text of its own; the label beside it names the option.
        cbParticleOutputMSD.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        cbParticleOutputMSD.setToolTipText("Whether to exclude edge maxima.");
        cbParticleOutputMSD.setHorizontalAlignment(SwingConstants.LEFT);
        cbParticleOutputMSD.setHorizontalTextPosition(SwingConstants.RIGHT);
        cbParticleOutputMSD.setMargin(new Insets(0, 0, 0, 0));
        cbParticleOutputMSD.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbParticleOutputMSDActionPerformed(evt);
            }
        });

        // Two label-and-widget rows using the same 90 px label column as the movement box, so the
        // columns line up.
        GroupLayout jPanelMSDLayout = new GroupLayout(jPanelMSD);
        jPanelMSD.setLayout(jPanelMSDLayout);
        jPanelMSDLayout.setHorizontalGroup(jPanelMSDLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMSDLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelMSDLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanelMSDLayout.createSequentialGroup()
                        .addComponent(jLabelDistance17, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(tTrackingMSDDelta, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelMSDLayout.createSequentialGroup()
                        .addComponent(jLabelDistance18, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(cbParticleOutputMSD)))
                .addGap(5, 5, 5))
        );
        // The growing container gap at the bottom takes any extra height, so the box can be
        // stretched to match the movement box while its rows stay at the top.
        jPanelMSDLayout.setVerticalGroup(jPanelMSDLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMSDLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelMSDLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tTrackingMSDDelta, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance17, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanelMSDLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbParticleOutputMSD, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance18, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Section toggle with no text; the bold "MSD" header label is placed beside it in the top
        // row.
        cbMSD1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        cbMSD1.setForeground(new Color(102, 102, 102));
        cbMSD1.setMargin(new Insets(0, 0, 0, 0));
        // Ticking or clearing MSD refreshes this panel so that the max-lag field and
        // detailed-result box follow it.
        cbMSD1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbMSD1ActionPerformed(evt);
            }
        });

        jLabel3.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel3.setText("MSD");

        // Bordered box holding the simplified-behavior option.
        jPanelBehavior.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabelDistance19.setFont(new Font("Tahoma", 0, 10));
        jLabelDistance19.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelDistance19.setText("Simplified:");
        jLabelDistance19.setToolTipText("");

        // Simplified-behavior toggle with no text; its row label supplies the caption.
        cbParticleOutputBehaviorMode.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        cbParticleOutputBehaviorMode.setToolTipText("Whether to exclude edge maxima.");
        cbParticleOutputBehaviorMode.setHorizontalAlignment(SwingConstants.LEFT);
        cbParticleOutputBehaviorMode.setHorizontalTextPosition(SwingConstants.RIGHT);
        cbParticleOutputBehaviorMode.setMargin(new Insets(0, 0, 0, 0));
        cbParticleOutputBehaviorMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbParticleOutputBehaviorModeActionPerformed(evt);
            }
        });

        // Single row: the 90 px label, then the 75 px check box, with a growing gap to the right.
        GroupLayout jPanelBehaviorLayout = new GroupLayout(jPanelBehavior);
        jPanelBehavior.setLayout(jPanelBehaviorLayout);
        jPanelBehaviorLayout.setHorizontalGroup(jPanelBehaviorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelBehaviorLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabelDistance19, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(cbParticleOutputBehaviorMode, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelBehaviorLayout.setVerticalGroup(jPanelBehaviorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelBehaviorLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanelBehaviorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbParticleOutputBehaviorMode, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDistance19, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // Holds no components: its layout is only gaps, so it draws as an empty bordered box with
        // preferred height 30 that stretches sideways.
        jPanelBehavior1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        GroupLayout jPanelBehavior1Layout = new GroupLayout(jPanelBehavior1);
        jPanelBehavior1.setLayout(jPanelBehavior1Layout);
        jPanelBehavior1Layout.setHorizontalGroup(jPanelBehavior1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanelBehavior1Layout.setVerticalGroup(jPanelBehavior1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 30, Short.MAX_VALUE)
        );

        // Behavior section toggle with no text, placed next to the "Behavior" header.
        cbParticleOutputBehavior1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        cbParticleOutputBehavior1.setForeground(new Color(102, 102, 102));
        cbParticleOutputBehavior1.setMargin(new Insets(0, 0, 0, 0));
        // Toggling behavior refreshes this panel so that the simplified-mode box follows it.
        cbParticleOutputBehavior1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbParticleOutputBehavior1ActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel2.setText("Behavior");

        // Styled like a header but given no text; it takes the header slot above the empty
        // right-hand box.
        jLabel4.setFont(new Font("Tahoma", 1, 14)); // NOI18N

        // Behavior row: a left column 180 px wide with the header, toggle and behavior box, and a
        // right column that stretches to fill the remaining width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(cbParticleOutputBehavior1))
                    .addComponent(jPanelBehavior, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelBehavior1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        // The header row is 20 px high, with the boxes 2 px below it and no top gap.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbParticleOutputBehavior1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelBehavior, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanelBehavior1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        // Top level: movement header and box on the left, MSD header and box on the right, and the
        // behavior row below, spanning the full width. The non-resizable parallel group gives the
        // movement header and box the same width, at least 180 px.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(2, 2, 2)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(cbMSD1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jPanelMSD, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(5, 5, 5))
        );
        // jPanel2 and jPanelMSD sit in a non-resizable parallel group with unbounded maximum
        // sizes, so both take the same height, that of the taller one.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbMSD1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelMSD, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(2, 2, 2)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only this panel's own widgets depend on the MSD toggle, so a local refresh with the stored
     * active flag is enough.
     */
    private void cbMSD1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbMSD1ActionPerformed
        refreshControls();
    }//GEN-LAST:event_cbMSD1ActionPerformed

    /**
     * Nothing to update on click; the box state is read when getParameters runs.
     */
    private void cbParticleOutputMSDActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbParticleOutputMSDActionPerformed
    }//GEN-LAST:event_cbParticleOutputMSDActionPerformed

    /**
     * Refreshes locally so that the simplified-mode box follows the behavior toggle.
     */
    private void cbParticleOutputBehavior1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbParticleOutputBehavior1ActionPerformed
        refreshControls();
    }//GEN-LAST:event_cbParticleOutputBehavior1ActionPerformed

    /**
     * Nothing to update on click.
     */
    private void cbParticleOutputBehaviorModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbParticleOutputBehaviorModeActionPerformed
    }//GEN-LAST:event_cbParticleOutputBehaviorModeActionPerformed

    /**
     * With a parent, the refresh is left to the parent's refreshControls; without one, this panel
     * refreshes itself with its stored active flag.
     */
    private void cbAdvancedCenterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbAdvancedCenterActionPerformed
        if(this.parent!=null)
            this.parent.refreshControls();
        else
            this.refreshControls();

    }//GEN-LAST:event_cbAdvancedCenterActionPerformed

    /**
     * The mode decides whether the spinning field and center box are enabled, so a refresh must
     * follow each change or they would keep their old state. Like the center handler, it goes
     * through the parent when one is set.
     */
    private void cMode1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cMode1ActionPerformed
        if(this.parent!=null)
            this.parent.refreshControls();
        else
            this.refreshControls();
    }//GEN-LAST:event_cMode1ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox cMode1;
    /**
     * Enabled only in Advanced mode; its tick counts only through isCenterActive.
     */
    private JCheckBox cbAdvancedCenter;
    /**
     * Gates the max-lag field and the detailed-result box.
     */
    private JCheckBox cbMSD1;
    /**
     * Gates the simplified-behavior box.
     */
    private JCheckBox cbParticleOutputBehavior1;
    private JCheckBox cbParticleOutputBehaviorMode;
    private JCheckBox cbParticleOutputMSD;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabelDistance1;
    private JLabel jLabelDistance17;
    private JLabel jLabelDistance18;
    private JLabel jLabelDistance19;
    private JLabel jLabelDistance2;
    private JLabel jLabelDistance26;
    private JLabel jLabelDistance3;
    private JLabel jLabelDistance4;
    /**
     * Shown or hidden by each refresh, according to the developer-mode check.
     */
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanelBehavior;
    private JPanel jPanelBehavior1;
    private JPanel jPanelMSD;
    /**
     * Raw text for the MSD max lag, stored without parsing.
     */
    private JTextField tTrackingMSDDelta;
    /**
     * Raw text for the moving threshold; the stored default is "auto".
     */
    private JTextField tTrackingMaxDist2;
    /**
     * Text for the confinement range, read and written through getRange and setRange.
     */
    private JTextField tTrackingMaxDist3;
    /**
     * Text for the spinning range, read and written through getRange and setRange.
     */
    private JTextField tTrackingMaxRotation;
    // End of variables declaration//GEN-END:variables
    
}
