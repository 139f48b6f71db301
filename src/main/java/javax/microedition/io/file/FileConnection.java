package javax.microedition.io.file;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
}
