/*
 * Checked exception that carries an error code; toString joins the code and the message with a
 * colon, for example E01:timeout.
 */
package cn.valbetor.rpc.common;

public class RPCException extends Exception {
    private static final long serialVersionUID = 1463800319307014836L;

    private String code;

    public RPCException(String code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return code + ":" + this.getMessage();
    }
}
