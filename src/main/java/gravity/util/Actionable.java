/*
 * Contract for objects that register and drop ActionListener callbacks.
 */
package gravity.util;

public interface Actionable{

    public void addActionListener(ActionListener l);

    public void removeActionListener(ActionListener l);
}
