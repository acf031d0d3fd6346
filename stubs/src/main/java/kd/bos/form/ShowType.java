// Stand-in for the platform class kd.bos.form.ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Floating, Modal, InContainer, ReplaceHomePage
}
