// Stand-in for ButterKnife's Unbinder (Maven Central serves ButterKnife only as an Android AAR).
package butterknife;

public interface Unbinder {
    void unbind();
}
