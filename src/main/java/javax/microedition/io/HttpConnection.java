package javax.microedition.io;

public interface HttpConnection extends Connection {
}
