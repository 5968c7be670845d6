package aab.ru.foglamp.models

enum class PermissionType {
    Location, ReadWriteStorage
}
