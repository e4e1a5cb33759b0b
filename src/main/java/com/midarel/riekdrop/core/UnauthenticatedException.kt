/*
 * Protocol error signalling that the other device failed to prove its identity.
 */
package com.midarel.riekdrop.core

class UnauthenticatedException : ProtocolException("The other device could not prove its identity")
