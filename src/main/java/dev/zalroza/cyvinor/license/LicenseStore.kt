package dev.zalroza.cyvinor.license

/**
 * Persistência da licença. Cada plataforma fornece sua própria implementação.
 */
interface LicenseStore {
    /**
     * A null result means no license is currently stored.
     */
    fun load(): LicenseInfo?
    fun save(info: LicenseInfo)
    fun clear()
}
