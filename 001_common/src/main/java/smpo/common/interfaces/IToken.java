/*
 * Describes a token string for a user id, with a long time value and a rotten flag. Every setter
 * is typed to return IToken.
 */
package smpo.common.interfaces;

public interface IToken extends IIdentifiable<IToken>, INested<IToken>
{
    boolean isRotten();
    IToken setRotten(boolean rotten);

    long getUserId();
    IToken setUserId(long userId);

    long getTime();
    IToken setTime(long time);

    String getValue();
    IToken setValue(String value);
}
