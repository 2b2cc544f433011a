/*
 * Mutable holder that pairs an iConfiguracao with an iProcCli and tracks two status flags plus a
 * reference string; it has no logic of its own, so every state change comes from callers through
 * its setters.
 */
package agenda.beans.outros;

import Interfaces.iConfiguracao;
import Interfaces.iProcCli;

public class ConexCli {

    private iConfiguracao configuracao;
    private iProcCli procCli;
    /**
     * Both flags start false: ocupado explicitly and desconectada by the Java default for
     * booleans.
     */
    private boolean ocupado = false;
    private boolean desconectada;
    private String refProcCli;

    public ConexCli() {
    }

    public boolean isOcupado() {
        return ocupado;
    }

    public void setOcupado(boolean ocupado) {
        this.ocupado = ocupado;
    }

    public iConfiguracao getConfiguracao() {
        return configuracao;
    }

    public void setConfiguracao(iConfiguracao configuracao) {
        this.configuracao = configuracao;
    }

    public iProcCli getProcCli() {
        return procCli;
    }

    public void setProcCli(iProcCli procCli) {
        this.procCli = procCli;
    }

    public boolean isDesconectada() {
        return desconectada;
    }

    public void setDesconectada(boolean desconectada) {
        this.desconectada = desconectada;
    }

    public String getRefProcCli() {
        return refProcCli;
    }

    public void setRefProcCli(String refProcCli) {
        this.refProcCli = refProcCli;
    }

}
