// Stand-in for the platform interface kd.bos.form.IClientViewProxy: actions sent to the phone.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);
}
