/*
 * A checked exception carrying only a message, thrown when a fragment cannot be created.
 */
package cn.m4399.recharge.model.exception;

public class FragmentCreateException extends Exception {

    public FragmentCreateException(String message) {
        super(message);
    }
}
