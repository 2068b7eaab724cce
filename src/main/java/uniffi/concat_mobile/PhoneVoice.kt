/*
 * Declares say, which takes text, a path and a Float rate and returns null on success or an
 * error message.
 */
package uniffi.concat_mobile

public interface PhoneVoice {

    public fun `say`(`text`: kotlin.String, `path`: kotlin.String, `rate`: kotlin.Float): kotlin.String?;
    companion object
}
