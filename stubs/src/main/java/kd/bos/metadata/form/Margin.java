// Stand-in for the host platform: the margin of a control's style.
package kd.bos.metadata.form;

public class Margin extends AbstractStyle {
}
