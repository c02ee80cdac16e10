/*
 * Listener for creating a new user: it reports progress, an error together with the registration
 * response, or the crypto result on success.
 */
package com.belvivio.callbacks;

import com.belvivio.api.signup.PostRegistration;
import com.belvivio.key_operations.CreateNewUser;

public abstract class CreateUserCallback
{
    /**
     * Stored and returned as the same array reference, because neither accessor copies it.
     */
    private byte[] decryptedPasswordKey;


    public abstract void updateProgress(String msg);
    public abstract void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse);
    public abstract void userCreated(CreateNewUser.UserRegistrationCryptoReturn userRegistrationCryptoReturn);

    public byte[] getDecryptedPasswordKey()
    {
        return decryptedPasswordKey;
    }

    public void setDecryptedPasswordKey(byte[] decryptedPasswordKey)
    {
        this.decryptedPasswordKey = decryptedPasswordKey;
    }
}
