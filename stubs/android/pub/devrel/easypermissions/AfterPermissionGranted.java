// Small replacement for EasyPermissions' annotation (pub.devrel.easypermissions.AfterPermissionGranted):
// marks the method, without parameters, that EasyPermissions.onRequestPermissionsResult calls once every
// permission asked for under the request code is granted.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
