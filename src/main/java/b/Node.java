/*
 * An empty package-private class with no members or behaviour.
 */
package b;

class Node
{
}
