// Stand-in for the platform class kd.bos.dataentity.OperateOption: the options of an operation.
package kd.bos.dataentity;

/**
 * Options of an operation; the stand-in's operations take none.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
