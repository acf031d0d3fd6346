// Stand-in for the platform class kd.bos.service.ServiceFactory: the platform's services.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.stub.Store;

/**
 * Services by interface: the operation log, kept in the store's memory.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> Store.logs().add(info);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
