// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

/**
 * The outcome of an operation.
 */
public class OperationResult {

    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + (message == null ? "" : ": " + message);
    }
}
