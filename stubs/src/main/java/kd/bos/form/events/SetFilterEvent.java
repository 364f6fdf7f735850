// Stand-in for the host platform: the list asking for its filter.
package kd.bos.form.events;

public class SetFilterEvent {
}
