// Stand-in for the platform class kd.bos.form.plugin.AbstractMobFormPlugin: the plug-in of a mobile form.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
