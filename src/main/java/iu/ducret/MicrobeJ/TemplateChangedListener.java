package iu.ducret.MicrobeJ;

/**
 * Told when the template used by the analysis changes (set, cleared or edited).
 */
public interface TemplateChangedListener {

    /**
     * template is null when nothing is selected or the panel is switched off.
     */
    public void setTemplate(Template template);
}
