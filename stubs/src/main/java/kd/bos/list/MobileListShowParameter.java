// Stand-in for the platform class kd.bos.list.MobileListShowParameter: the show parameter of a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
