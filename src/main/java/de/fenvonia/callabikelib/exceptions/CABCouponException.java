/*
 * Signals a coupon or bonus-code error, carrying the numeric error code and its text to
 * CABRequestException.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABCouponException extends CABRequestException {

    private static final long serialVersionUID = 6072597945856340376L;

    public CABCouponException() {
    }

    public CABCouponException(int error, String errorMsg) {
        super(error, errorMsg);
    }

}
