/*
 * Describes a two-factor device by id, name and TOTP or email type.
 */
package com.norvivan.androidapp.activity.login.twofactor

data class TwoFactorDevice constructor(val id: Int, val name: String, val type: TwoFactorDeviceType) {
}

enum class TwoFactorDeviceType { TOTP, EMAIL }
