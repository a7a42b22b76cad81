// Stand-in for the media engine's seek position holder (obfuscated N2.I_2); the project only
// passes it on.
package N2;

public final class I_2 {
}
