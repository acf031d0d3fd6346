// Stand-in for the platform enum kd.bos.algo.JoinType.
package kd.bos.algo;

/**
 * Join kinds: LEFT keeps every left row.
 */
public enum JoinType {
    LEFT
}
