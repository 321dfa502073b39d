/**
 * Runtime exception whose message is set after construction through setMessage; getMessage returns
 * null until then.
 */
public class AppException extends RuntimeException {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
