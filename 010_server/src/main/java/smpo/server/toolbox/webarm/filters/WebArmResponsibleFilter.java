/*
 * Presents a responsible person's name parts and title under filter names, reading each from the
 * wrapped record on every call.
 */
package smpo.server.toolbox.webarm.filters;

import smpo.common.interfaces.IResponsible;

public class WebArmResponsibleFilter implements WebArmFilter {
    /**
     * A null responsible is accepted by the constructor and fails only when an accessor is called.
     */
    private final IResponsible responsible;

    public String name() {
        return responsible.getName();
    }

    public String surname() {
        return responsible.getSurname();
    }

    public String title() {
        return responsible.getTitle();
    }

    public String lastname() {
        return responsible.getLastName();
    }

    public WebArmResponsibleFilter(IResponsible responsible) {
        this.responsible = responsible;
    }
}
