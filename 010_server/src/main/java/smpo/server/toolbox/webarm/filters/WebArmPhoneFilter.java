/*
 * Wraps a phone record, giving its phone as number and its comment as description.
 */
package smpo.server.toolbox.webarm.filters;

import smpo.common.interfaces.IPhone;

public class WebArmPhoneFilter implements WebArmFilter {
    private final IPhone phone;

    public String number() {
        return phone.getPhone();
    }

    public String description() {
        return phone.getComment();
    }

    public WebArmPhoneFilter(IPhone phone) {
        this.phone = phone;
    }
}
