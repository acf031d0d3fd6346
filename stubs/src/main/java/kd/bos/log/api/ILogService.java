// Stand-in for the platform interface kd.bos.log.api.ILogService: the operation log.
package kd.bos.log.api;

/**
 * Keeps operation logs.
 */
public interface ILogService {

    void addLog(OpLogAppInfo info);
}
