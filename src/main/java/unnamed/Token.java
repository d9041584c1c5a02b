/*
 * Creates an empty object through create, whose initialize accepts any two amounts and always
 * succeeds.
 */
package unnamed;

public final class Token {
	private static boolean _Token__success;
	
	public static Token create(int _amountx, int _amounty) {
		Token createToken = new Token();
		_Token__success = createToken.initialize(_amountx, _amounty);
		if(!_Token__success) return null;
		return createToken;
	}
	
	private boolean initialize(int _amountx, int _amounty) {
		return true;
	}
}
