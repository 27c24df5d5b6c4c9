// Stand-in for the outside library's unchecked probe failure, which no registry serves: it wraps its cause.
package es.programador.transport.probe;

public class a extends RuntimeException {
    public a(final Throwable cause) {
        super(cause);
    }
}
