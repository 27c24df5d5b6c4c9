// Stand-in for the outside library's probe bean, which no registry serves: a plain bean with no properties.
package es.programador.transport.probe;

public class ProbeBean {
}
