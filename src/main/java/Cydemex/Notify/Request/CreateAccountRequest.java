/*
 * Holds no state or behaviour; its only member is an empty no-argument constructor.
 */
package Cydemex.Notify.Request;

public class CreateAccountRequest {
	public CreateAccountRequest() {
	}
}
